/*
 * Shows contacts grouped by department in an expandable list. Each inner list is one group, and
 * its header shows the department of the group's first contact, in the language chosen by
 * APKUtil.isChineseLanguage. Child rows reuse the flat list's row layout with the letter header
 * hidden. They report taps with both group and child indices through the shared SelectInterface.
 * Avatars load through an ImageLoader built on the app's request queue and the shared "cache"
 * BitmapCache.
 */
package com.selvivia.oa.ui.contact.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.BaseLogic;
import com.selvivia.oa.logic.contact.model.ContactInfo;
import com.selvivia.oa.ui.contact.view.CircleImageView;
import com.selvivia.oa.util.APKUtil;

import java.util.List;

import libcore.io.BitmapCache;

/**
 * 按部门分组的可展开联系人adapter
 */

public class ContactExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Each inner list is one department group. getGroupView reads child 0 of every group, so each
     * group shown needs at least one contact.
     */
    List<List<ContactInfo>> departmentContacts;

    private LayoutInflater inflater;

    private ContactAdapter.SelectInterface selectInterface;

    private RequestQueue mQueue;
    private com.android.volley.toolbox.ImageLoader imageLoader;

    public ContactExpandableListAdapter(List<List<ContactInfo>> departmentContacts, Context context,
            ContactAdapter.SelectInterface selectInterface) {
        this.departmentContacts = departmentContacts;
        this.inflater = LayoutInflater.from(context);
        this.selectInterface = selectInterface;

        mQueue = BaseLogic.getRequestQueue();
        imageLoader = new com.android.volley.toolbox.ImageLoader(mQueue, BitmapCache.getInstance(context, "cache"));
    }


    public List<List<ContactInfo>> getDataSource() {
        return this.departmentContacts;
    }

    /**
     * Only swaps the reference, and triggers no redraw by itself.
     */
    public void setDataSource(List<List<ContactInfo>> datas) {
        this.departmentContacts = datas;
    }


    @Override
    public ContactInfo getChild(int groupPosition, int childPosition) {
        // Indices outside either list fail in List.get.
        return departmentContacts.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are unique only within a group and change with the data. hasStableIds reports
        // false to match.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        // No holder is used, so the views are looked up again on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contact_list_item, null);
        }
        TextView tvLetter = (TextView) convertView.findViewById(R.id.tv_letter);
        // The letter header is always hidden, because the group header already names the
        // department.
        tvLetter.setVisibility(View.GONE);
        LinearLayout rlStaffDetail =
                (LinearLayout) convertView.findViewById(R.id.relativeLayout_contact_staff_detail);
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_contact_name);
        TextView tvPosition = (TextView) convertView.findViewById(R.id.tv_contact_position);
        TextView tvDepartment = (TextView) convertView.findViewById(R.id.tv_contact_department);
        CircleImageView ivHead = (CircleImageView) convertView.findViewById(R.id.iv_contact_head);
        LinearLayout linearLine = (LinearLayout) convertView.findViewById(R.id.linear_contact_line);

        // The contact is captured at bind time, so a click reports that contact even if the data
        // source is swapped later.
        final ContactInfo contact = getChild(groupPosition, childPosition);
        rlStaffDetail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectInterface.select(groupPosition, childPosition, contact);
            }
        });

        if (APKUtil.isChineseLanguage()) {
            tvName.setText(contact.getDisplayName());

            tvDepartment.setText(contact.getDepartment());
            tvPosition.setText(contact.getJob());
        } else {
            tvName.setText(contact.getDisplayName());
            tvDepartment.setText(contact.getDepartmentEN());
            tvPosition.setText(contact.getJobEN());
        }

        // A divider appears under every child except the last one in its group. In a group of
        // three, children 0 and 1 show a line and child 2 does not.
        if (childPosition != getChildrenCount(groupPosition) - 1) {
            linearLine.setVisibility(View.VISIBLE);
        } else {
            linearLine.setVisibility(View.GONE);
        }

        // 设置头像
        if (!TextUtils.isEmpty(contact.getAvatar())) {
            // The tag holds the full avatar URL, the server address followed by the avatar path,
            // that this image view is waiting for.
            ivHead.setTag(AppDroid.getInstance().getServerAddr() + contact.getAvatar());

            ImageLoader.ImageListener listener = com.android.volley.toolbox.ImageLoader.getRecycledImageListener(
                    ivHead, R.drawable.default_image_contact, R.drawable.default_image_contact);
            // A cached bitmap from the shared BitmapCache is used when present. Otherwise a
            // request is queued.
            imageLoader.get(AppDroid.getInstance().getServerAddr() + contact.getAvatar(), listener);
        } else {

            // This clears any avatar left on a recycled view, and its tag, so that a request still
            // pending for that avatar no longer paints this view.
            ivHead.setTag(null);
            ivHead.setImageResource(R.drawable.default_image_contact);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null inner list counts as a group with zero children.
        return departmentContacts.get(groupPosition) != null ? departmentContacts.get(groupPosition)
                .size() : 0;
    }

    @Override
    public List<ContactInfo> getGroup(int groupPosition) {
        return departmentContacts.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // A null outer list yields no groups.
        return departmentContacts != null ? departmentContacts.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Group headers use a separate layout from the child rows, and the department text
            // goes into that layout's tv_letter view.
            convertView = inflater.inflate(R.layout.contact_group_department_head, null);
        }
        TextView tvLetter = (TextView) convertView.findViewById(R.id.tv_letter);
        if (APKUtil.isChineseLanguage()) {
            // The department name comes from the first child, so every contact in a group is
            // assumed to share its department.
            tvLetter.setText(getChild(groupPosition, 0).getDepartment());
        } else {
            tvLetter.setText(getChild(groupPosition, 0).getDepartmentEN());
        }
        return convertView;
    }


    @Override
    public boolean hasStableIds() {
        // Both group and child ids are positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is reported as selectable. Taps on the detail area are also handled by the
        // listener set in getChildView.
        return true;
    }
}

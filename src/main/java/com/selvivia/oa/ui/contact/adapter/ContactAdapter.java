/*
 * Backs a flat, letter-grouped contact list. Each row shows a contact's name, department and job,
 * using the Chinese or English department and job fields depending on APKUtil.isChineseLanguage,
 * plus an avatar loaded through Volley. The rows are expected to be ordered by sort key already,
 * because the letter headers, divider lines and getPositionForSection all compare each row with
 * its neighbours. Taps go to the SelectInterface with a parent position of -1. setDataSource only
 * swaps the list reference and does not redraw the list itself.
 */
package com.selvivia.oa.ui.contact.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.selvivia.oa.util.HanziToPinyin;

import java.util.List;

import libcore.io.BitmapCache;

/**
 * 员工的adapter
 * 
 */
public class ContactAdapter extends BaseAdapter {

	private Context context;

	private List<ContactInfo> contacts;

	
	/**
	 * Receives row taps. This adapter always passes -1 as the parent position, because a flat list
	 * has no groups.
	 */
	private SelectInterface selectInterface;
	
	  private RequestQueue mQueue;
	  private com.android.volley.toolbox.ImageLoader imageLoader;

    /**
     * Shared with the expandable adapter. parentPos is the group index there and -1 here, and
     * childPos is the row's index within that list.
     */
    public interface SelectInterface {
        public void select(int parentPos, int childPos, ContactInfo item);
    }

	/**
	 * Each adapter builds an ImageLoader on the app's one request queue, backed by the shared
	 * BitmapCache named "cache".
	 */
	public ContactAdapter(Context context, SelectInterface selectInterface, List<ContactInfo> contacts) {
		
		this.context = context;
		this.selectInterface = selectInterface;
		this.contacts = contacts;
		
		mQueue = BaseLogic.getRequestQueue();
		imageLoader = new com.android.volley.toolbox.ImageLoader(mQueue, BitmapCache.getInstance(context, "cache"));
	}

	public void setDataSource(List<ContactInfo> cis) {
		contacts = cis;
	}

	public List<ContactInfo> getDataSource() {
		return contacts;
	}

	
	
	@Override
	public int getCount() {
		// A null list is treated as empty, so the list view shows no rows instead of failing.
		return contacts == null ? 0 : contacts.size();
	}

	@Override
	public Object getItem(int position) {
		// A null list yields null. A position outside the list fails in List.get.
		return contacts == null ? null : contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever the data source is replaced.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The holder caches the row's child views so that recycled rows skip the findViewById
		// lookups.
		Hodler hodler;
		if (convertView == null) {
			hodler = new Hodler();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.contact_list_item,null);
			hodler.tvLetter = (TextView) convertView.findViewById(R.id.tv_letter);

			hodler.rlStaffDetail = (LinearLayout) convertView
					.findViewById(R.id.relativeLayout_contact_staff_detail);
			hodler.tvName = (TextView) convertView
					.findViewById(R.id.tv_contact_name);
			hodler.tvPosition = (TextView) convertView
					.findViewById(R.id.tv_contact_position);
			hodler.tvDepartment = (TextView) convertView
					.findViewById(R.id.tv_contact_department);
			hodler.ivHead =(CircleImageView)convertView.findViewById(R.id.iv_contact_head);
			hodler.linearLine = (LinearLayout) convertView
					.findViewById(R.id.linear_contact_line);
			// The holder is stored on the row so the else branch can recover it when the view is
			// reused.
			convertView.setTag(hodler);
		} else {
			hodler = (Hodler) convertView.getTag();
		}

		// The header is hidden when this row and the previous one fold to the same letter. For
		// example, "Bai" after "Bo" both give "B", so no second header appears. Row 0 always shows
		// its header.
		if (position != 0
				&& getFirstLetter(contacts.get(position - 1)
						.getDisplayName()).equals(
						getFirstLetter(contacts.get(position)
								.getDisplayName()))) {
			hodler.tvLetter.setVisibility(View.GONE);
		} else {
			hodler.tvLetter.setVisibility(View.VISIBLE);
			// The header text is the raw first character of the sort key, "#" for an empty one. The
			// comparison above uses getFirstLetter, which folds every non-letter to "#".
			String sortKey = HanziToPinyin.getInstance().getSortKey(
					contacts.get(position).getDisplayName());
			hodler.tvLetter.setText(TextUtils.isEmpty(sortKey) ? "#" : sortKey
					.toUpperCase().substring(0, 1));
		}

		// The divider is reset first because rows are recycled. It is shown only when the next row
		// shares this row's letter, so the last row of each letter group has no line.
		hodler.linearLine.setVisibility(View.GONE);
		if (position < contacts.size() -1) {
			if (getFirstLetter(contacts.get(position).getDisplayName()).equals(
					getFirstLetter(contacts.get(position+1).getDisplayName()))) {
				hodler.linearLine.setVisibility(View.VISIBLE);
			}
		}
		// A new listener is set on each bind so it captures this row's position. The contact is
		// looked up when the click happens, so it comes from whatever list is current at that
		// moment.
		hodler.rlStaffDetail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectInterface.select(-1, position, contacts.get(position));
			}
		});
		
        // Only the department and job fields depend on the language. The display name is the same
        // in both branches.
        if (APKUtil.isChineseLanguage()) {
            hodler.tvName.setText(contacts.get(position).getDisplayName());
          
            hodler.tvDepartment.setText(contacts.get(position).getDepartment());
            hodler.tvPosition.setText(contacts.get(position).getJob());
        } else {
            hodler.tvName.setText(contacts.get(position).getDisplayName());
            hodler.tvDepartment.setText(contacts.get(position).getDepartmentEN());
            hodler.tvPosition.setText(contacts.get(position).getJobEN());
        }


		
		//设置头像
	
          if (!TextUtils.isEmpty(contacts.get(position).getAvatar())) {
            // The URL is the server address followed by the avatar path. The tag records which URL
            // this image view currently expects.
            hodler.ivHead.setTag(AppDroid.getInstance()
                    .getServerAddr() + contacts.get(position).getAvatar());

            // The default contact drawable is passed for both image resource arguments.
            ImageLoader.ImageListener listener = com.android.volley.toolbox.ImageLoader
                    .getRecycledImageListener(hodler.ivHead,
                            R.drawable.default_image_contact, R.drawable.default_image_contact);
            // The loader first checks the shared BitmapCache and queues a network request only
            // when the image is not cached.
            imageLoader
                    .get(AppDroid.getInstance()
                            .getServerAddr()
                            + contacts
                            .get(position)
                            .getAvatar(), 
                            listener
                            );
        } else {
            // This clears any avatar left on a recycled row, and its tag, so that a request still
            // pending for that avatar no longer paints this row.
            hodler.ivHead.setTag(null);
            hodler.ivHead.setImageResource(R.drawable.default_image_contact);
        }

		return convertView;
	}

	/**
	 * Holds the views of one row. linearLine is the divider and ivHead is the avatar.
	 */
	private class Hodler {
		TextView tvLetter, tvName, tvPosition, tvDepartment;
		LinearLayout rlStaffDetail,linearLine;
		CircleImageView ivHead;
	}

	/**
	 * A sort key whose first character is 'b' gives "B". A first character that is a digit or a
	 * symbol, or no name, gives "#".
	 */
	private String getFirstLetter(String name) {
		if (TextUtils.isEmpty(name)) {
			return "#";
		}
		// The folding uses the pinyin sort key, not the raw name, so a name written in Chinese
		// characters is grouped under the first letter of its pinyin.
		char c = HanziToPinyin.getInstance().getSortKey(name).substring(0, 1)
				.toUpperCase().charAt(0);
		// Only A to Z keep their own letter. Digits and every other character fall into the same
		// "#" bucket.
		if (c >= 'A' && c <= 'Z') {
			return c + "";
		} else if (c >= '0' && c <= '9') {
			return "#";
		} else {
			return "#";
		}
	}
	
	/**
	 * Returns the index of the row to jump to, plus one, or -1 when there is no list. An exact
	 * match returns the first row whose sort key starts with the section. Without a match, it
	 * returns the start of the last earlier group plus one, or 0 when there is none. For example,
	 * with keys A, A, B, D and section 'C', the start index moves 0 then 2, so the result is 3.
	 */
	public int getPositionForSection(char section) {
		if (contacts != null) {
			int position = -1;
			for (int i = 0; i < contacts.size(); i++) {
				String sortKey = HanziToPinyin.getInstance().getSortKey(
						contacts.get(i).getDisplayName());
				// Rows with an empty sort key are ignored by every branch.
				if(!TextUtils.isEmpty(sortKey)){					
					char firstChar = sortKey.toUpperCase().charAt(0);
					// For a letter section, the start of every group sorting before it is
					// recorded, so the last recorded start is the closest group before the
					// section.
					if (section != '#' && firstChar < section) {
						if ( i != 0 ) {
							String lastKey = HanziToPinyin.getInstance().getSortKey(contacts.get(i-1).getDisplayName());
							// A row before it with an empty sort key is skipped, so this row starts a group.
							char firstCharLast = TextUtils.isEmpty(lastKey) ? 0 : lastKey.toUpperCase().charAt(0);
							if ( firstChar != firstCharLast) {
								position = i;
							}
						} else {
							position = i;
						}
					} else if (firstChar > section && section == '#') {
						if ( i != 0 ) {
							String lastKey = HanziToPinyin.getInstance().getSortKey(contacts.get(i-1).getDisplayName());
							// A row before it with an empty sort key is skipped, so this row starts a group.
							char firstCharLast = TextUtils.isEmpty(lastKey) ? 0 : lastKey.toUpperCase().charAt(0);
							if ( firstChar != firstCharLast) {
								position = i;
							}
						} else {
							position = i;
						}
					} else if (firstChar == section) {	    
						return i + 1;
					}
				}
			}
			// position is -1 when no earlier group was found, so this returns 0.
			return position + 1;
		}
		return -1;
	}

}

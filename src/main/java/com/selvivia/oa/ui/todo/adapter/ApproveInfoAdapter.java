/*
 * Binds each ApproveInfo record to a list row: the base adapter supplies the row view and the item
 * for a position, and getView copies date, node name, action name and comments into four text
 * views found by id.
 */
package com.selvivia.oa.ui.todo.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selvivia.oa.R;
import com.selvivia.oa.framework.ui.BasicAdapter;
import com.selvivia.oa.logic.todo.model.ApproveInfo;

import java.util.List;

public class ApproveInfoAdapter extends BasicAdapter<ApproveInfo> {

	public ApproveInfoAdapter(Context context, List<ApproveInfo> data,
			int resourceId) {
		super(context, data, resourceId);
	}

	@Override
	protected void getView(int position, View convertView) {
		TextView tvTime = (TextView) findViewById(convertView, R.id.approveinfo_date);
		TextView tvName = (TextView) findViewById(convertView, R.id.approveinfo_name);
		TextView tvAcction = (TextView) findViewById(convertView, R.id.approveinfo_acction);
		TextView tvComment = (TextView) findViewById(convertView, R.id.approveinfo_advice);
		ApproveInfo info = getItem(position);
		tvTime.setText(info.getDate());
		tvName.setText(info.getNodename());
		tvAcction.setText(info.getActionname());
		tvComment.setText(info.getComments());
	}

	/**
	 * The ListView asks this for each row, so position 0 cannot be clicked or selected. With three
	 * records, rows 1 and 2 stay enabled.
	 */
	@Override
	public boolean isEnabled(int position) {
		return position != 0;
	}
}

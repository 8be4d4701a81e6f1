package com.selvivia.oa.ui.todo.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selvivia.oa.R;
import com.selvivia.oa.framework.ui.BasicAdapter;
import com.selvivia.oa.logic.todo.model.ToDoInfo;

import java.util.List;

public class ToDoAdapter extends BasicAdapter<ToDoInfo> {

	public ToDoAdapter(Context context, List<ToDoInfo> data, int resourceId) {
		super(context, data, resourceId);
	}

	/**
	 * The layout passed as resourceId must define all four tv_todo ids, since each looked-up view
	 * is used without a null check.
	 */
	@Override
	protected void getView(int position, View convertView) {
		TextView tvTitle = (TextView) findViewById(convertView, R.id.tv_todo_title);
		TextView tvTime = (TextView) findViewById(convertView, R.id.tv_todo_time);
		TextView tvName = (TextView) findViewById(convertView, R.id.tv_todo_name);
		TextView tvType = (TextView) findViewById(convertView, R.id.tv_todo_type);

		ToDoInfo todo = getItem(position);
		tvTitle.setText(todo.getTitle());
		tvTime.setText(todo.getDate());
		tvName.setText(todo.getPerson());
		tvType.setText(todo.getAppName());
	}
}

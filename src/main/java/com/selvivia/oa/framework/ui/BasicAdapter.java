/*
 * Base adapter for lists whose rows all use one layout. getView inflates a row only when none is
 * offered for reuse, then lets the subclass fill it. findViewById caches row views in a
 * SparseArray kept in the row's tag.
 */
package com.selvivia.oa.framework.ui;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表 Adapter 基类：每行使用同一布局，子类只需在 getView(position, convertView) 中填充数据
 */
public abstract class BasicAdapter<T> extends BaseAdapter {

	private LayoutInflater inflater;
	private List<T> data;
	private int resourceId;

	public BasicAdapter(Context context, List<T> data, int resourceId) {
		this.inflater = LayoutInflater.from(context);
		this.data = data;
		this.resourceId = resourceId;
	}

	/**
	 * 更换数据，可为 null(此时没有行)
	 */
	public void setDataSource(List<T> data) {
		// Does not refresh the list; call notifyDataSetChanged afterwards.
		this.data = data;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so getItem is never asked for a position.
		return data == null ? 0 : data.size();
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Passing parent with false sizes the row by the list's layout params without
			// attaching it.
			convertView = inflater.inflate(resourceId, parent, false);
		}
		getView(position, convertView);
		return convertView;
	}

	/**
	 * 填充一行的数据，convertView 已是 resourceId 布局
	 */
	protected abstract void getView(int position, View convertView);

	/**
	 * 在行布局中查找控件，结果缓存在 convertView 的 tag 中
	 */
	@SuppressWarnings("unchecked")
	protected <V extends View> V findViewById(View convertView, int id) {
		// The row's tag is reserved for this cache. Any other object stored there makes this cast
		// fail.
		SparseArray<View> holder = (SparseArray<View>) convertView.getTag();
		if (holder == null) {
			holder = new SparseArray<View>();
			convertView.setTag(holder);
		}
		View view = holder.get(id);
		if (view == null) {
			view = convertView.findViewById(id);
			// A missing id stores null, so the next call searches the row again.
			holder.put(id, view);
		}
		return (V) view;
	}
}

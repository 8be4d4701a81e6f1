/*
 * Fills each list row with the title and publish date of the NewsAndNoticeInfo at that position,
 * using the two text views found in the row view passed to getView.
 */
package com.selvivia.oa.ui.home.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selvivia.oa.R;
import com.selvivia.oa.framework.ui.BasicAdapter;
import com.selvivia.oa.logic.home.model.NewsAndNoticeInfo;

import java.util.List;

/**
 * 新闻公告 Adapter
 *
 */
public class NewsNoticeAdapter extends BasicAdapter<NewsAndNoticeInfo>{
	
	public NewsNoticeAdapter(Context context, List<NewsAndNoticeInfo> data,
			int resourceId) {
		super(context, data, resourceId);
	}
	
	@Override
	protected void getView(int position, View convertView) {
		// Both views are looked up in the given row each time, so the row layout must contain
		// title_txt and date_txt.
		TextView titleTxt = findViewById(convertView, R.id.title_txt);
		TextView dateTxt = findViewById(convertView, R.id.date_txt);
		
		NewsAndNoticeInfo info = getItem(position);
		
		titleTxt.setText(info.getTitle());
		dateTxt.setText(info.getPublishDate());
	}
}

/*
 * Fills each row of an app's detail list from one AppDetailInfo: its title, finish time, person
 * and status go into four text views. The base adapter supplies the row view and the item for the
 * position.
 */
package com.selvivia.oa.ui.applibrary.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selvivia.oa.R;
import com.selvivia.oa.framework.ui.BasicAdapter;
import com.selvivia.oa.logic.applibrary.model.AppDetailInfo;

import java.util.List;

public class AppDetailAdapter extends BasicAdapter<AppDetailInfo> {

	public AppDetailAdapter(Context context, List<AppDetailInfo> data,
			int resourceId) {
		super(context, data, resourceId);
	}

	@Override
	protected void getView(int position, View convertView) {
		TextView tvTitle = findViewById(convertView,R.id.tv_app_detail_title);
		TextView tvTime = findViewById(convertView,R.id.tv_app_detail_time);
		TextView tvName = findViewById(convertView,R.id.tv_app_detail_name);
		TextView tvType = findViewById(convertView,R.id.tv_app_detail_type);
		
		AppDetailInfo appdetailInfo = getItem(position);
		tvTitle.setText(appdetailInfo.getTitle()) ;
		// The finish value goes into the view named for time.
		tvTime.setText(appdetailInfo.getFinish()) ;
		tvName.setText(appdetailInfo.getPerson()) ;
		tvType.setText(appdetailInfo.getAppStatus()) ;
	}

}

/*
 * Binds each AppInfo row to an icon, name, version and description. The icon is fetched with
 * Volley from the server address joined to the app's image path. Rows without an image path get
 * the launcher icon.
 */
package com.selvivia.oa.ui.applibrary.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.BaseLogic;
import com.selvivia.oa.framework.ui.BasicAdapter;
import com.selvivia.oa.logic.applibrary.model.AppInfo;

import java.util.List;

import libcore.io.BitmapCache;

public class AppListAdapter extends BasicAdapter<AppInfo> {
	/**
	 * The app-wide request queue from BaseLogic, not one owned by this adapter.
	 */
	private RequestQueue mQueue;
	private ImageLoader imageLoader;

	public AppListAdapter(Context context, List<AppInfo> data, int resourceId) {
		super(context, data, resourceId);
		// Images load through the app's one Volley queue, with a bitmap cache under the same
		// "cache" name as AppItemFragment.
		mQueue = BaseLogic.getRequestQueue();
		imageLoader = new ImageLoader(mQueue, BitmapCache.getInstance(context,
				"cache"));
	}

	@Override
	protected void getView(int position, View convertView) {
		ImageView appImg = findViewById(convertView, R.id.app_img);
		TextView nameTxt = findViewById(convertView, R.id.name_txt);
		TextView versionTxt = findViewById(convertView, R.id.version_txt);
		TextView descTxt = findViewById(convertView, R.id.desc_txt);
		AppInfo appInfo = getItem(position);
		if (!TextUtils.isEmpty(appInfo.getImg())) {
			// The view is tagged with the same URL that is requested just below, built the same
			// way in both places.
			appImg.setTag(AppDroid.getInstance().getServerAddr()
					+ appInfo.getImg());
			ImageLoader.ImageListener listener = ImageLoader.getRecycledImageListener(
					appImg, R.drawable.ic_launcher, R.drawable.ic_launcher);

			imageLoader.get(
					AppDroid.getInstance().getServerAddr() + appInfo.getImg(),
					listener);

		} else {
			// Setting the launcher icon here also replaces any icon left on a reused row view by
			// an earlier item.
			appImg.setImageResource(R.drawable.ic_launcher);
		}
		nameTxt.setText(appInfo.getName());
		versionTxt.setText(appInfo.getVersion());
		descTxt.setText(appInfo.getDesc());
	}

}

/*
 * Shows either the company news list or the notice list, chosen by the "from" argument, and opens
 * a tapped item's page in WebViewActivity. init registers the fragment with a HomeLogic and sends
 * one list request, and the reply comes back through onResponse keyed by message id. For news, a
 * second request fetches an image path for the first item before anything is shown, while notices
 * are shown at once. refresh builds the list: when the first item has an image URL, that item
 * becomes a picture header and the adapter gets the remaining items.
 */
package com.selvivia.oa.ui.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.BaseLogic;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.ui.BasicFragment;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.framework.ui.base.annotations.event.OnItemClick;
import com.selvivia.oa.logic.home.logic.HomeLogic;
import com.selvivia.oa.logic.home.model.NewsAndNoticeInfo;
import com.selvivia.oa.ui.home.adapter.NewsNoticeAdapter;
import com.selvivia.oa.ui.more.WebViewActivity;
import com.selvivia.oa.util.Constants;

import java.util.List;

/**
 * 新闻公告列表
 */
public class NewsAndNoticeFragment extends BasicFragment{	
	@ViewInject(R.id.news_list)
	private ListView newsList;
	/**
	 * Set from the list reply. refresh and onItemClick index into it, and for news its first
	 * element receives the image URL later.
	 */
	private List<NewsAndNoticeInfo> newsAndNoticeInfos;
	/**
	 * Chooses both the request sent in init and the web page type opened in onItemClick.
	 */
	private int from;//0-企业新闻，1-公告通知
	private NewsNoticeAdapter newsNoticeAdapter;
	private HomeLogic homeLogic;
	//列表头部图片
	private ImageView newsImg;
	private TextView newsTitle;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflate(inflater, container, R.layout.fragment_news, this);
	}
	
	@Override
	protected void init(View v) {
		super.init(v);
		// The fragment must be created with arguments holding "from". A value other than 0 or 1
		// sends no request and sets no title.
		from = getArguments().getInt("from");
		showProgress(getString(R.string.loading_text));
		homeLogic = new HomeLogic();
		// Registration comes before the request so that its reply is delivered to this fragment's
		// onResponse.
		homeLogic.register(this);
		switch (from) {
		case 0:
			setTitleBar(true, R.string.tv_home_enterprise_news, false);
            homeLogic.getNewsList();
			break;
		case 1:
			setTitleBar(true, R.string.tv_home_notice_news, false);
			homeLogic.getNoticeList();
			break;
		default:
			break;
		}
	}
	
	@OnItemClick(R.id.news_list)
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		// The position is used as a direct index into newsAndNoticeInfos. The stored URL is
		// relative, so the server address is put in front of it.
		String url = newsAndNoticeInfos.get(position).getUrl();
		Bundle bundle = new Bundle();
		bundle.putString("url", AppDroid.getInstance().getServerAddr() + url);
		// A from of 0 opens the news page type, and any other value opens the notice type.
		WebViewActivity.actionStart(getActivity(), from == 0 ? Constants.WEBVIEW_FROM_NEWS : Constants.WEBVIEW_FROM_NOTICE, bundle);
	}
	
	@OnClick({ R.id.title_left_btn})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_btn:
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onResponse(Message msg) {
		super.onResponse(msg);
		switch (msg.what) {
		// Both list replies share this branch, and from decides what happens next.
		case R.id.getNewsList:
		case R.id.getNoticeList:
			if (msg.obj instanceof InfoResult) {
				InfoResult infoResult = (InfoResult) msg.obj;
				if (infoResult.isSuccess()) {
					// extraObj is cast unchecked to the list, and size() is then called on it.
					newsAndNoticeInfos = (List<NewsAndNoticeInfo>) infoResult.getExtraObj();
					if (newsAndNoticeInfos.size() > 0) {
						if(from == 0){
							NewsAndNoticeInfo info = newsAndNoticeInfos.get(0);
    						// The first item's page URL goes to getNewsImgPath. Its reply arrives
    						// as R.id.getNewsImgPath, and that branch calls refresh and hides
    						// progress.
    						homeLogic.getNewsImgPath(AppDroid.getInstance().getServerAddr() + info.getUrl());
						}else{
							refresh();
						}
					}
				} else {
					hideProgress();
					if (!TextUtils.isEmpty(infoResult.getDesc())) {
						showToast(infoResult.getDesc());
					} else {
						showToast(getString(R.string.requesting_failure));
					}
				}
			} else {
				hideProgress();
				showToast(getString(R.string.requesting_failure));
			}
			// Notices and an empty news list hide progress here. Other news hides it when getNewsImgPath replies.
			if(from == 1 || newsAndNoticeInfos == null || newsAndNoticeInfos.isEmpty()){
				hideProgress();
			}
			break;
		case R.id.getNewsImgPath:
		    hideProgress();
			if(msg.obj instanceof InfoResult){
	        	InfoResult infoResult = (InfoResult) msg.obj;
	        	// On success the returned path is stored on the first item, so refresh turns that
	        	// item into the header. On failure refresh runs with the item unchanged.
	        	if(infoResult.isSuccess()){
	        		String imgUrl = infoResult.getExtraObj().toString();
	        		newsAndNoticeInfos.get(0).setImgUrl(imgUrl);
	        		refresh();
	        	}else{
	        		refresh();
	        	}
	        }else{
	        	refresh();
	        }
			break;
		default:
			break;
		}
	}
	
	/**
	 * Needs a non-empty newsAndNoticeInfos, since it reads element 0 before anything else.
	 */
	private void refresh(){
		List<NewsAndNoticeInfo> infos;
		NewsAndNoticeInfo info = newsAndNoticeInfos.get(0);
		if(!TextUtils.isEmpty(info.getImgUrl())){
			View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_news_list_header, null);
			WindowManager wm = (WindowManager) getActivity()
					.getSystemService(Context.WINDOW_SERVICE);
			int width = wm.getDefaultDisplay().getWidth();
			// The header is half as tall as the screen is wide, e.g. a 1080 px wide screen gives a
			// 540 px header.
			int height = (int) (width / 2.0f);
			// AbsListView.LayoutParams is used because the header becomes a child of the ListView.
			headerView.setLayoutParams(new AbsListView.LayoutParams(width, height));
			newsImg = (ImageView) headerView.findViewById(R.id.news_img);
			newsTitle = (TextView) headerView.findViewById(R.id.news_title);
			newsList.addHeaderView(headerView);
			
			ImageRequest imageRequest = new ImageRequest(
					AppDroid.getInstance().getServerAddr() + info.getImgUrl(),
					new Response.Listener<Bitmap>() {
						@Override
						public void onResponse(Bitmap response) {
							// Volley calls this listener on the main thread. The error listener
							// does nothing, so on failure the header keeps no image.
							newsImg.setBackgroundDrawable(new BitmapDrawable(response));
						}
					}, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
			BaseLogic.getRequestQueue().add(imageRequest);
			newsTitle.setText(info.getTitle());
			
			// subList is a view of the same list starting at index 1, e.g. 5 items give a header
			// plus 4 rows.
			infos = newsAndNoticeInfos.subList(1, newsAndNoticeInfos.size());
		}else{
			infos = newsAndNoticeInfos;
		}
		// The adapter is created once and reused, and later calls only swap its data source.
		if (newsNoticeAdapter == null) {
			newsNoticeAdapter = new NewsNoticeAdapter(getActivity(), infos, R.layout.news_and_notice_list_item);
			newsList.setAdapter(newsNoticeAdapter);
		} else {
			newsNoticeAdapter.setDataSource(infos);
		}
		newsNoticeAdapter.notifyDataSetChanged();
	}
}

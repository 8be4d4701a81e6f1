/*
 * Shows a list of apps as a grid of icons in an AppContainer, and each tap opens a to-do form for
 * that app. The list travels in the fragment's arguments and init reads it back, so the grid's
 * adapter and the click listener both index into that one list. Icons load through Volley from the
 * server address plus each app's image path.
 */
package com.selvivia.oa.ui.applibrary;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.BaseLogic;
import com.selvivia.oa.framework.ui.BasicFragment;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.logic.applibrary.model.AppInfo;
import com.selvivia.oa.ui.applibrary.view.AppContainer;
import com.selvivia.oa.ui.contact.view.CircleImageView;
import com.selvivia.oa.ui.todo.detail.TodoDetailActivity;
import com.selvivia.oa.util.APKUtil;
import com.selvivia.oa.util.Constants;

import java.util.ArrayList;
import java.util.List;

import libcore.io.BitmapCache;

/**
 * Shows the given apps as a grid of icons; tapping one opens its to-do form. The one-argument
 * constructor keeps the list in the arguments, which a page recreated by the system gets back.
 */
@SuppressLint("ValidFragment")
public class AppItemFragment extends BasicFragment {

	@ViewInject(R.id.title_lay)
	private LinearLayout linearTitle;
	/**
	 * Filled only in init from the arguments, and read by both the grid adapter and the click
	 * handler, so their indexes refer to the same entries.
	 */
	private List<AppInfo> listApplication;
	private RequestQueue mQueue;
	private ImageLoader imageLoader;
	/**
	 * Shared by all cells: each grid cell that has an image replaces it before starting its own
	 * request.
	 */
	private ImageLoader.ImageListener listener;
	
	@ViewInject(R.id.application_icons)
	private AppContainer appContainer;


	
	public AppItemFragment(List<AppInfo> listApplication){
		Bundle bundle = new Bundle();
		// The list is copied into an ArrayList because a Bundle needs a Serializable value, and
		// List itself is not one; the copy also keeps later changes to the caller's list out of
		// the grid.
		bundle.putSerializable("listApplication", new ArrayList<AppInfo>(listApplication));
		setArguments(bundle);
	}
	/**
	 * The system uses this empty constructor when it recreates the fragment, and the arguments
	 * saved by the other constructor come back with it.
	 */
	public AppItemFragment(){}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflate(inflater, container,
				R.layout.fill_application_item, this);	
	}
	
	@Override
	protected void init(View v) {
		super.init(v);
		linearTitle.setVisibility(View.GONE);
		// Unchecked cast: the value under "listApplication" is the ArrayList stored by the
		// one-argument constructor.
		listApplication = (List<AppInfo>) getArguments().getSerializable("listApplication");
		mQueue = BaseLogic.getRequestQueue();
		imageLoader = new ImageLoader(mQueue, BitmapCache.getInstance(getActivity(), "cache"));
		appContainer.setGridAdapter(new AppContainer.GridAdatper() {
			
			@Override
			public View getView(int index) {

				// Inflated with no parent, so the root's layout params in the item layout are not
				// applied; AppContainer places the returned view itself.
				View view =getActivity().getLayoutInflater().inflate(R.layout.application_icons_item, null);
				CircleImageView iv=(CircleImageView)view.findViewById(R.id.application_iv_icon);
				TextView tv=(TextView) view.findViewById(R.id.application_tv_content);
				// An app with an empty image path makes no request and shows the launcher icon.
				if(!TextUtils.isEmpty(listApplication.get(index).getImg())){
					// The launcher icon is both the placeholder while loading and the image shown
					// on error.
					listener = ImageLoader.getImageListener(iv,R.drawable.ic_launcher, R.drawable.ic_launcher);
					imageLoader.get(AppDroid.getInstance().getServerAddr()+listApplication.get(index).getImg(),listener);
				}else {
					iv.setImageResource(R.drawable.ic_launcher);
				}
				
				tv.setText(listApplication.get(index).getName());
				return view;
			}
			
			@Override
			public int getCount() {
				return listApplication.size();
			}
		});
		appContainer.setOnItemClickListener(new AppContainer.OnItemClickListener() {
			@Override
			public void onItemClick(View v, int index) {
				AppInfo appInfo = listApplication.get(index);
				// Every "#" in the to-do URL template is replaced by the app's path, and the
				// language flag is appended with "&", so the template must already carry a query
				// string.
				String url = Constants.CREATE_TODO_URL().replace("#", appInfo.getAppPath());
				if (APKUtil.isChineseLanguage())
				{
					url += "&language=CN";
				}
				else{
					url += "&language=EN";
				}
				TodoDetailActivity.actionStart(getActivity(),appInfo.getName(), url,true);
			}
		});
	}
	

	@OnClick(R.id.top_lay_back)
	public void onBackClick(View v){
		finish();
	}

	/**
	 * Adds nothing to the base skin handling.
	 */
	@Override
	protected void onSkinChanged() {
		super.onSkinChanged();
	}

}

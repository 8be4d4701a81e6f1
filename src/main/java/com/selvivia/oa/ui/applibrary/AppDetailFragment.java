/*
 * Shows one app's entries in three tabs, indexed 0, 1 and 2. Each tab is filled by
 * AppLibraryLogic.getAppListDetails(appPath, index), and its answer comes back in onResponse under
 * its own message id. Each answer is cached in the tab's own list, and one shared adapter is
 * pointed at whichever list belongs to selectIndex. loadingTabs holds a per-tab pending flag: each
 * sending path sets it first, and only the matching onResponse case clears it, so tab clicks,
 * pull-to-refresh and onResume do not stack requests for one tab. The search box filters the
 * visible tab's cached list by title, and a separate rights check can re-set the title bar.
 */
package com.selvivia.oa.ui.applibrary;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.ui.BasicFragment;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.framework.ui.base.annotations.event.OnItemClick;
import com.selvivia.oa.logic.applibrary.logic.AppLibraryLogic;
import com.selvivia.oa.logic.applibrary.model.AppDetailInfo;
import com.selvivia.oa.logic.skin.SkinManager;
import com.selvivia.oa.ui.applibrary.adapter.AppDetailAdapter;
import com.selvivia.oa.ui.todo.detail.TodoDetailActivity;
import com.selvivia.oa.ui.todo.view.PullToRefreshListView;
import com.selvivia.oa.util.APKUtil;
import com.selvivia.oa.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class AppDetailFragment extends BasicFragment {

	/** The selected tab's items of this app */
	@ViewInject(R.id.app_detail_list)
	private PullToRefreshListView listAppDetail;

	@ViewInject(R.id.title_right_btn)
	private Button createBtn;

	@ViewInject(R.id.ll_app_detail_for_me)
	private LinearLayout llAppForMe;

	@ViewInject(R.id.ll_app_detail_going)
	private LinearLayout llAppGoing;

	@ViewInject(R.id.ll_app_detail_finish)
	private LinearLayout llAppFinish;

	@ViewInject(R.id.tv_app_detail_for_me)
	private TextView tvAppForMe;

	@ViewInject(R.id.tv_app_detail_going)
	private TextView tvAppGoing;

	@ViewInject(R.id.tv_app_detail_finish)
	private TextView tvAppFinish;

	@ViewInject(R.id.iv_app_detail_for_me)
	private ImageView ivAppForMe;

	@ViewInject(R.id.iv_app_detail_going)
	private ImageView ivAppGoing;

	@ViewInject(R.id.iv_app_detail_finish)
	private ImageView ivAppFinish;

	@ViewInject(R.id.et_app_detail)
	private EditText etSearch;

	/**
	 * Created by whichever tab's list is shown first, from either a tab click or a response; after
	 * that only its data source is swapped, so search and item clicks read whatever tab is
	 * currently shown.
	 */
	private AppDetailAdapter appDetailAdapter;

	private String appPath;
	private String title;

	/**
	 * Per-tab caches filled from successful responses; each stays null until its first success and
	 * is kept while other tabs are shown, so returning to a tab shows it without a new request.
	 */
	private List<AppDetailInfo> lsitAppForMe;
	private List<AppDetailInfo> lsitAppGoing;
	private List<AppDetailInfo> listAppFinished;

	private AppLibraryLogic appLibraryLogic;
	/**
	 * Keyed by tab index and true while that tab's request is pending; get returns false for a key
	 * never put, so an unknown tab counts as idle.
	 */
	private SparseBooleanArray loadingTabs = new SparseBooleanArray();

	/**
	 * Visible tab, always 0, 1 or 2; onResponse, search and onSkinChanged all branch on it.
	 */
	private int selectIndex = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflate(inflater, container, R.layout.fragment_app_detail, this);
	}

	@Override
	protected void init(View v) {
		super.init(v);
		// The arguments must hold appPath, which is sent with every list request and the create
		// page, title, which is used for the title bar, and id, which is used only by the rights
		// check.
		Bundle bundle = getArguments();
		appPath = bundle.getString("appPath");
		title = bundle.getString("title");
		setTitleBar(true, title,false);	
		
		createBtn.setBackgroundResource(R.drawable.btn_account_advice_bg);

		// The first highlight comes from resource colours; later tab changes and skin changes use
		// SkinManager colours instead.
		tvAppForMe.setTextColor(getActivity().getResources().getColor(
				R.color.todo_tv_press));
		ivAppForMe.setVisibility(View.VISIBLE);

		
		tvAppGoing.setTextColor(getActivity().getResources().getColor(
				R.color.todo_tv_normal));
		ivAppGoing.setVisibility(View.INVISIBLE);

		tvAppFinish.setTextColor(getActivity().getResources().getColor(
				R.color.todo_tv_normal));
		ivAppFinish.setVisibility(View.INVISIBLE);

		appLibraryLogic = new AppLibraryLogic();
		appLibraryLogic.register(this);

		/** flag load data **/
		loadingTabs.put(0, true);
		loadingTabs.put(1, false);
		loadingTabs.put(2, false);
		showProgress(getString(R.string.requesting_text));
		// Tab 0's flag was set just above, so an onResume or pull-to-refresh arriving before this
		// answer will not send a duplicate request.
		appLibraryLogic.getAppListDetails(appPath, 0);
		// Runs alongside the list request; its answer is handled by the applicationRights case in
		// onResponse.
		appLibraryLogic.applicationRights(bundle.getString("id"));
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit, including the reset done on a tab switch, re-filters the visible
				// tab's cached list.
				search(s.toString());
			}
		});

		listAppDetail
				.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A pull is ignored while the visible tab already has a request pending;
						// onResponse clears the flag and ends the refresh indicator.
						if (!loadingTabs.get(selectIndex)) {
							loadingTabs.put(selectIndex, true);
							appLibraryLogic.getAppListDetails(appPath, selectIndex);
						}
					}
				});
	}
	@Override
	public void onResume() {
		super.onResume();
		if (!loadingTabs.get(selectIndex)) {
			showProgress(getString(R.string.requesting_text));
			appLibraryLogic.getAppListDetails(appPath, selectIndex);
		}
	}

	/**
	 * Filters the visible tab's cached list and hands the result to the shared adapter without
	 * touching the cache, so clearing the keyword restores every row.
	 */
	private void search(String keyword) {
		// the adapter only exists once the first list has arrived
		if (appDetailAdapter == null) {
			return;
		}
		List<AppDetailInfo> listApp = null;
		if (selectIndex == 0) {
			listApp = lsitAppForMe;
		} else if (selectIndex == 1) {
			listApp = lsitAppGoing;
		} else if (selectIndex == 2) {
			listApp = listAppFinished;
		}
		// A missing or empty cache is passed straight through, which empties the list on screen.
		if (listApp == null || listApp.size() == 0) {
			appDetailAdapter.setDataSource(listApp);
			appDetailAdapter.notifyDataSetChanged();
			return;
		}
		List<AppDetailInfo> matches = new ArrayList<AppDetailInfo>();
		if (TextUtils.isEmpty(keyword)) {
			// An empty keyword shows the cached list itself rather than a copy.
			matches = listApp;
		} else {
			for (int i = 0; i < listApp.size(); i++) {
				// Matching is a case-sensitive substring test: with titles "Expense claim" and
				// "Leave", the keyword "Exp" keeps only the first and "exp" keeps neither.
				if (listApp.get(i).getTitle().contains(keyword)) {
					matches.add(listApp.get(i));
				}
			}
		}
		appDetailAdapter.setDataSource(matches);
		appDetailAdapter.notifyDataSetChanged();
	}

	
	@OnItemClick({ R.id.app_detail_list })
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The adapter index is the list position minus one, so row position 1 opens adapter item
		// 0.
		AppDetailInfo appdetailInfo = appDetailAdapter.getItem(position - 1);
		// The entry's document path is appended to the server address; the last argument is false
		// here and true for the create page.
		TodoDetailActivity
				.actionStart(
						getActivity(),
						appdetailInfo.getTitle(),
						AppDroid.getInstance().getServerAddr()
								+ appdetailInfo.getDocUrl(), false);		
	}	
	@OnClick({R.id.title_back_btn})
	public void onBackClick(View v){
		finish();
	}

	@OnClick({ R.id.ll_app_detail_for_me, R.id.ll_app_detail_going,
			R.id.ll_app_detail_finish,R.id.title_right_btn })
	public void onClick(View v) {
		// Each tab case follows the same order: set selectIndex, restyle the three headers, end
		// any refresh indicator, show the cached list or request it, then clear the search box.
		switch (v.getId()) {
		case R.id.ll_app_detail_for_me:
			selectIndex = 0;

			tvAppForMe.setTextColor(SkinManager.getInstance()
					.getTodoSelectedColor());
			ivAppForMe.setVisibility(View.VISIBLE);

			tvAppGoing.setTextColor(SkinManager.getInstance()
					.getTodoUnSelectedColor());
			ivAppGoing.setVisibility(View.INVISIBLE);

			tvAppFinish.setTextColor(SkinManager.getInstance()
					.getTodoUnSelectedColor());
			ivAppFinish.setVisibility(View.INVISIBLE);
			
			// Ends a pull-to-refresh indicator that may still be showing from the previously
			// selected tab.
			listAppDetail.onRefreshComplete();
			
			// flag reload data
			if (lsitAppForMe != null) {
				if (appDetailAdapter == null) {
					appDetailAdapter = new AppDetailAdapter(getActivity(),
							lsitAppForMe, R.layout.app_detail_listview_item);
					listAppDetail.setAdapter(appDetailAdapter);
				} else {
					appDetailAdapter.setDataSource(lsitAppForMe);
				}
				appDetailAdapter.notifyDataSetChanged();
			} else {
				// No cache yet: the adapter is pointed at null so the previous tab's rows do not
				// stay visible.
				if (appDetailAdapter != null) {
					appDetailAdapter.setDataSource(lsitAppForMe);
					appDetailAdapter.notifyDataSetChanged();
				}
				// A request for this tab is already pending, so only the progress dialog is shown;
				// onResponse hides it when the answer arrives.
				if (loadingTabs.get(0)) {
					showProgress(getString(R.string.requesting_text));
				} else {
					appLibraryLogic.getAppListDetails(appPath, 0);
					loadingTabs.put(0, true);
					showProgress(getString(R.string.requesting_text));
				}
			}

			// Runs after selectIndex has changed, so the watcher's search works on this tab's list
			// and shows it unfiltered.
			etSearch.setText("");
			break;

		// Same steps as tab 0, for index 1 and its cache.
		case R.id.ll_app_detail_going:
			selectIndex = 1;

			tvAppForMe.setTextColor(SkinManager.getInstance()
					.getTodoUnSelectedColor());
			ivAppForMe.setVisibility(View.INVISIBLE);

			tvAppGoing.setTextColor(SkinManager.getInstance()
					.getTodoSelectedColor());
			ivAppGoing.setVisibility(View.VISIBLE);

			tvAppFinish.setTextColor(SkinManager.getInstance()
					.getTodoUnSelectedColor());
			ivAppFinish.setVisibility(View.INVISIBLE);
			
			listAppDetail.onRefreshComplete();
			
			// flag reload data
			if (lsitAppGoing != null) {
				if (appDetailAdapter == null) {
					appDetailAdapter = new AppDetailAdapter(getActivity(),
							lsitAppGoing, R.layout.app_detail_listview_item);
					listAppDetail.setAdapter(appDetailAdapter);
				} else {
					appDetailAdapter.setDataSource(lsitAppGoing);
				}
				appDetailAdapter.notifyDataSetChanged();
			} else {
				if (appDetailAdapter != null) {
					appDetailAdapter.setDataSource(lsitAppGoing);
					appDetailAdapter.notifyDataSetChanged();
				}
				if (loadingTabs.get(1)) {
					showProgress(getString(R.string.requesting_text));
				} else {
					appLibraryLogic.getAppListDetails(appPath, 1);
					loadingTabs.put(1, true);
					showProgress(getString(R.string.requesting_text));
				}
			}
			etSearch.setText("");
			break;
		// Same steps as tab 0, for index 2 and its cache.
		case R.id.ll_app_detail_finish:
			selectIndex = 2;

			tvAppForMe.setTextColor(SkinManager.getInstance()
					.getTodoUnSelectedColor());
			ivAppForMe.setVisibility(View.INVISIBLE);

			tvAppGoing.setTextColor(SkinManager.getInstance()
					.getTodoUnSelectedColor());
			ivAppGoing.setVisibility(View.INVISIBLE);

			tvAppFinish.setTextColor(SkinManager.getInstance()
					.getTodoSelectedColor());
			ivAppFinish.setVisibility(View.VISIBLE);
			
			listAppDetail.onRefreshComplete();
			// flag reload data
			if (listAppFinished != null) {
				if (appDetailAdapter == null) {
					appDetailAdapter = new AppDetailAdapter(getActivity(),
							listAppFinished, R.layout.app_detail_listview_item);
					listAppDetail.setAdapter(appDetailAdapter);
				} else {
					appDetailAdapter.setDataSource(listAppFinished);
				}
				appDetailAdapter.notifyDataSetChanged();
			} else {
				if (appDetailAdapter != null) {
					appDetailAdapter.setDataSource(listAppFinished);
					appDetailAdapter.notifyDataSetChanged();
				}
				if (loadingTabs.get(2)) {
					showProgress(getString(R.string.requesting_text));
				} else {
					appLibraryLogic.getAppListDetails(appPath, 2);
					loadingTabs.put(2, true);
					showProgress(getString(R.string.requesting_text));
				}
			}
			etSearch.setText("");
			break;
		case R.id.title_right_btn:
			if(APKUtil.isChineseLanguage()){
				// Every "#" in the create URL is replaced with appPath after the language suffix
				// is added; a URL ending "app=#" with appPath "leave" becomes
				// "app=leave&language=CN".
				TodoDetailActivity.actionStart(
						getActivity(),
						title,
						(Constants.CREATE_TODO_URL()+"&language=CN").replace(
								"#", appPath),
								true);
			} else {
				TodoDetailActivity.actionStart(
						getActivity(),
						title,
						(Constants.CREATE_TODO_URL()+"&language=EN").replace(
								"#", appPath),
							    	true);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onResponse(Message msg) {
		super.onResponse(msg);

		// Each list case clears its own tab's pending flag even when another tab is visible, but
		// hides progress and shows toasts only for the visible tab.
		switch (msg.what) {
		
		case R.id.applicationRights:
			if(msg.obj instanceof InfoResult){
				InfoResult infoResult = (InfoResult)msg.obj;
				if(infoResult.isSuccess()){
					Object obj = infoResult.getExtraObj();
					// Boolean.parseBoolean yields false for anything other than "true" in any
					// letter case, so a value such as "no" or "0" also re-sets the title bar with
					// its last argument true; a null extra leaves the title bar unchanged.
					if(obj !=null && !Boolean.parseBoolean(obj.toString())){
						setTitleBar(true, title, true);
					}
				}
			}
			break;
		case R.id.getAppDetails:
			loadingTabs.put(0, false);
			if (selectIndex == 0) {
				hideProgress();
				listAppDetail.onRefreshComplete();
			}
			if(msg.obj instanceof InfoResult){
				InfoResult infoResult = (InfoResult) msg.obj;
				if (infoResult.isSuccess()) {
					// Stored even when another tab is visible; the adapter is updated only if tab
					// 0 is shown, otherwise this cache is used on the next switch.
					lsitAppForMe = (List<AppDetailInfo>) infoResult
							.getExtraObj();
					if (selectIndex == 0) {
						if (appDetailAdapter == null) {
							appDetailAdapter = new AppDetailAdapter(getActivity(),
									lsitAppForMe,R.layout.app_detail_listview_item);
							listAppDetail.setAdapter(appDetailAdapter);
						} else {
							appDetailAdapter.setDataSource(lsitAppForMe);
						}
						appDetailAdapter.notifyDataSetChanged();
					}
				} else {
					if (selectIndex == 0) {
						if (!TextUtils.isEmpty(infoResult.getDesc())) {
							showToast(infoResult.getDesc());
						} else {
							showToast(getString(R.string.requesting_failure));
						}
					}
				}
			}else{
				// A reply that is not an InfoResult re-shows whatever tab 0 had cached, possibly
				// null, and reports failure.
				if (selectIndex == 0) {
					if (appDetailAdapter != null) {
						appDetailAdapter.setDataSource(lsitAppForMe);
						appDetailAdapter.notifyDataSetChanged();
					}
					showToast(getString(R.string.requesting_failure));
				}
			}
			break;
		// Same handling as getAppDetails, for tab 1 and its cache.
		case R.id.getAppDetailsGoing:
			loadingTabs.put(1, false);
			if (selectIndex == 1) {
				hideProgress();
				listAppDetail.onRefreshComplete();
			}
			if(msg.obj instanceof InfoResult){
				InfoResult infoResult = (InfoResult) msg.obj;
				if (infoResult.isSuccess()) {
					lsitAppGoing = (List<AppDetailInfo>) infoResult
							.getExtraObj();
					if (selectIndex == 1) {
						if (appDetailAdapter == null) {
							appDetailAdapter = new AppDetailAdapter(getActivity(),
									lsitAppGoing,R.layout.app_detail_listview_item);
							listAppDetail.setAdapter(appDetailAdapter);
						} else {
							appDetailAdapter.setDataSource(lsitAppGoing);
						}
						appDetailAdapter.notifyDataSetChanged();
					}
				} else {
					if (selectIndex == 1) {
						if (!TextUtils.isEmpty(infoResult.getDesc())) {
							showToast(infoResult.getDesc());
						} else {
							showToast(getString(R.string.requesting_failure));
						}
					}
				}
			} else {
				if (selectIndex == 1) {
					if (appDetailAdapter != null) {
						appDetailAdapter.setDataSource(lsitAppGoing);
						appDetailAdapter.notifyDataSetChanged();
					}
					showToast(getString(R.string.requesting_failure));
				}
			}
			break;
		// Same handling as getAppDetails, for tab 2 and its cache.
		case R.id.getAppDetailsFinish:
			loadingTabs.put(2, false);
			if (selectIndex == 2) {
				hideProgress();
				listAppDetail.onRefreshComplete();
			}
			if(msg.obj instanceof InfoResult){
				InfoResult infoResult = (InfoResult) msg.obj;
				if (infoResult.isSuccess()) {
					listAppFinished = (List<AppDetailInfo>) infoResult
							.getExtraObj();
					if (selectIndex == 2) {
						if (appDetailAdapter == null) {
							appDetailAdapter = new AppDetailAdapter(getActivity(),
									listAppFinished,R.layout.app_detail_listview_item);
							listAppDetail.setAdapter(appDetailAdapter);
						} else {
							appDetailAdapter.setDataSource(listAppFinished);
						}
						appDetailAdapter.notifyDataSetChanged();
					}
				} else {
					if (selectIndex == 2) {
						if (!TextUtils.isEmpty(infoResult.getDesc())) {
							showToast(infoResult.getDesc());
						} else {
							showToast(getString(R.string.requesting_failure));
						}
					}
				}
			}else{
				if (selectIndex == 2) {
					if (appDetailAdapter != null) {
						appDetailAdapter.setDataSource(listAppFinished);
						appDetailAdapter.notifyDataSetChanged();
					}
					showToast(getString(R.string.requesting_failure));
				}
			}
			break;
			default:
				break;
		}
	}

	/** switch Skin Changed **/
	@Override
	public void onSkinChanged() {
		super.onSkinChanged();
		// Only drawables and text colours are reapplied; the arrows' visibility set by the last
		// tab change stays as it is.
		ivAppForMe.setBackgroundDrawable(SkinManager.getInstance()
				.getDrawable("arrow_down.png"));
		ivAppGoing.setBackgroundDrawable(SkinManager.getInstance()
				.getDrawable("arrow_down.png"));
		ivAppFinish.setBackgroundDrawable(SkinManager.getInstance()
				.getDrawable("arrow_down.png"));

		// Re-highlights the tab in selectIndex with the new skin's colours.
		switch (selectIndex) {
		case 0:
			tvAppForMe.setTextColor(SkinManager.getInstance()
					.getTodoSelectedColor());
			tvAppGoing.setTextColor(SkinManager.getInstance()
					.getTodoUnSelectedColor());
			tvAppFinish.setTextColor(SkinManager.getInstance()
					.getTodoUnSelectedColor());
			break;
		case 1:
			tvAppForMe.setTextColor(SkinManager.getInstance()
					.getTodoUnSelectedColor());
			tvAppGoing.setTextColor(SkinManager.getInstance()
					.getTodoSelectedColor());
			tvAppFinish.setTextColor(SkinManager.getInstance()
					.getTodoUnSelectedColor());
			break;
		case 2:
			tvAppForMe.setTextColor(SkinManager.getInstance()
					.getTodoUnSelectedColor());
			tvAppGoing.setTextColor(SkinManager.getInstance()
					.getTodoUnSelectedColor());
			tvAppFinish.setTextColor(SkinManager.getInstance()
					.getTodoSelectedColor());
			break;
		}
	}
}

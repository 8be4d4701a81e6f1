/*
 * Loads the full app library once in init and, on a successful reply, splits it into pages of at
 * most twelve apps. Each page is shown by an AppItemFragment inside an auto-scrolling view pager
 * with an icon indicator. The pager gets an adapter only after showAppList has run, which
 * onSkinChanged checks before refreshing the indicator.
 */
package com.selvivia.oa.ui.applibrary;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.ui.BasicFragment;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.logic.applibrary.logic.AppLibraryLogic;
import com.selvivia.oa.logic.applibrary.model.AppInfo;
import com.selvivia.oa.ui.applibrary.adapter.FragmentAdapter;
import com.selvivia.oa.ui.home.viewpager.AutoScrollViewPager;
import com.selvivia.oa.ui.home.viewpager.indicator.IconPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class AppGridFragment extends BasicFragment {

	@ViewInject(R.id.fill_application_viewPager)
	private AutoScrollViewPager viewPager;
	@ViewInject(R.id.fill_application_pageIndicator)
	private IconPageIndicator pageIndicator;
	
	private AppLibraryLogic appLogic;
	private List<AppInfo> appInfos;
	private List<Fragment> listFragment;
	private FragmentAdapter fragmentAdapter;
	/**
	 * Number of pages: the app count divided by twelve, rounded up.
	 */
	private int page;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflate(inflater, container, R.layout.fragment_fill_application, this);
	}

	@Override
	protected void init(View v) {
		super.init(v);
		setTitleBar(true, R.string.tv_fill_application_detail,false);
		
		appLogic = new AppLibraryLogic();
		appLogic.register(this);
		
		showProgress(getString(R.string.requesting_text));
		// Passes null to getAppLibrary; the reply arrives in onResponse under getAppLibrary.
		appLogic.getAppLibrary(null);
	}

	
	@Override
	protected void onResponse(Message msg) {
		super.onResponse(msg);
		switch (msg.what) {
		case R.id.getAppLibrary:
			hideProgress();
			if(msg.obj instanceof InfoResult){
				InfoResult infoResult=(InfoResult)msg.obj;
				// A successful reply with a null extra is treated as a failure and shows a toast.
				if(infoResult.isSuccess()&&infoResult.getExtraObj()!=null){
					appInfos = (List<AppInfo>)infoResult.getExtraObj();
					showAppList();
				}else{
					if (!TextUtils.isEmpty(infoResult.getDesc())) {
						showToast(infoResult.getDesc());
					} else {
						showToast(getString(R.string.requesting_failure));
					}
				}
			}else{
				showToast(getString(R.string.requesting_failure));
			}
			break;			
			default:
				break;
		} 
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**Switch Skin change*/
	@Override
	protected void onSkinChanged() {

		super.onSkinChanged();
		
		// The indicator is refreshed only after showAppList has given the pager an adapter.
		if (viewPager.getAdapter() != null) {
		pageIndicator.notifyDataSetChanged();
		}
	}
	
	/**show app list*/
	private void showAppList(){
		
		listFragment = new ArrayList<Fragment>();

        int size = appInfos.size();

        int fullPages = appInfos.size() / 12; // 12 per screen

        // Example: 25 apps give 2 full pages plus a remainder of 1, so 3 pages covering [0,12),
        // [12,24) and [24,25); 24 apps give exactly 2 pages, and 0 apps give none.
        if (size % 12 == 0) {
            page = fullPages;
        } else
            page = fullPages + 1;

        for (int i = 0; i < page; i++) {
            List<AppInfo> listApp = null;
            if (page == 1) {
                // A single page takes the whole list, which covers any count from 1 to 12.
                listApp = appInfos.subList(0, appInfos.size());
            } else {
                if (i < page - 1) {
                    // Pages are subList views of appInfos rather than copies, so each
                    // AppItemFragment reads that list's elements.
                    listApp = appInfos.subList(i * 12, i * 12 + 12);
                } else {
                    listApp = appInfos.subList(i * 12, appInfos.size());
                }
            }
            AppItemFragment pageFragment = new AppItemFragment(listApp);
            listFragment.add(pageFragment);
        }

        fragmentAdapter = new FragmentAdapter(listFragment,
                getChildFragmentManager());
        viewPager.setAdapter(fragmentAdapter);
        // The indicator is attached after the adapter is set, pairing it with the pages just
        // built.
        pageIndicator.setViewPager(viewPager);
	}
	
	@OnClick({R.id.title_back_btn})
	public void onBackClick(View v){
		finish();
	}
}

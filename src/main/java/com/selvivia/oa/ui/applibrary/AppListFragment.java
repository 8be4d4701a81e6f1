/*
 * Loads every app in the library and lists them, then opens a detail page for the tapped app. init
 * shows a progress message and requests "All" apps, and the reply comes back through onResponse
 * under R.id.getAppLibrary. A successful reply with data becomes the list's adapter. Any other
 * reply shows a toast. appListAdapter exists only after such a success, and row taps read their
 * app from it.
 */
package com.selvivia.oa.ui.applibrary;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.ui.BasicFragment;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.framework.ui.base.annotations.event.OnItemClick;
import com.selvivia.oa.logic.applibrary.logic.AppLibraryLogic;
import com.selvivia.oa.logic.applibrary.model.AppInfo;
import com.selvivia.oa.ui.applibrary.adapter.AppListAdapter;

import java.util.List;

public class AppListFragment extends BasicFragment {

	@ViewInject(R.id.app_list)
	private ListView appList;
	private AppListAdapter appListAdapter;
	private AppLibraryLogic appLogic;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflate(inflater, container, R.layout.fragment_app_list, this);
	}

	@Override
	protected void init(View v) {
		super.init(v);
		setTitleBar(true, R.string.tv_fill_application_detail, false);
		appLogic = new AppLibraryLogic();
		// Registering lets the logic deliver its results to this fragment's onResponse.
		appLogic.register(this);
		showProgress(getString(R.string.requesting_text));
		appLogic.getAppLibrary("All");
	}

	@Override
	protected void onResponse(Message msg) {
		super.onResponse(msg);
		switch (msg.what) {
		case R.id.getAppLibrary:
			// The progress message is hidden before the result is checked, so it goes away on
			// failure as well as on success.
			hideProgress();
			if (msg.obj instanceof InfoResult) {
				InfoResult infoResult = (InfoResult) msg.obj;
				// A success flag with no data counts as a failure. The server's description is
				// shown if it has one; otherwise the generic failure text is used.
				if (infoResult.isSuccess() && infoResult.getExtraObj() != null) {
					@SuppressWarnings("unchecked")
					List<AppInfo> appInfos = (List<AppInfo>) infoResult
							.getExtraObj();
					appListAdapter = new AppListAdapter(
							getActivity(), appInfos,
							R.layout.layout_app_list_item);
					appList.setAdapter(appListAdapter);
				} else {
					if (!TextUtils.isEmpty(infoResult.getDesc())) {
						showToast(infoResult.getDesc());
					} else {
						showToast(getString(R.string.requesting_failure));
					}
				}
			} else {
				// A reply that is not an InfoResult at all gets the generic failure text.
				showToast(getString(R.string.requesting_failure));
			}
			break;
		default:
			break;
		}
	}

	@OnItemClick(R.id.app_list)
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AppInfo appInfo = appListAdapter.getItem(position);
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		// The detail page gets the app's id, path and name under the keys "id", "appPath" and
		// "title".
		AppDetailFragment appDetailFragment = new AppDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putString("id", appInfo.getId());
		bundle.putString("appPath",appInfo.getAppPath());
		bundle.putString("title",appInfo.getName());
		appDetailFragment.setArguments(bundle);
		// add, not replace, so the list stays underneath; the back-stack entry lets Back remove
		// the detail page and show the list again.
		transaction.add(R.id.content_view, appDetailFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@OnClick(R.id.top_lay_back)
	public void onBackClick(View v) {
		finish();
	}

}

/*
 * Base for fragments. Subclasses call inflate from onCreateView to build the view, inject
 * annotations from target, run init and apply the skin. rootView then serves the skin and title
 * bar methods. Top-level fragments are tracked in AppDroid from onCreate to onDestroy, while
 * progress and toast calls go to the host activity.
 */
package com.selvivia.oa.framework.ui;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.logic.skin.SkinManager;

import de.greenrobot.event.EventBus;

/**
 * 所有 Fragment 的基类：控件注入、换肤、请求结果分发；标题栏作用于本 Fragment 的布局，
 * 进度框与提示交给所在的 BasicActivity
 */
public class BasicFragment extends Fragment {

	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 子 Fragment(如 ViewPager 中的页)不进入全局栈
		if (getParentFragment() == null) {
			AppDroid.getInstance().addFragment(this);
		}
	}

	/**
	 * 加载布局，注入控件与事件，调用 init(root)，注册换肤并应用一次当前皮肤
	 */
	protected View inflate(LayoutInflater inflater, ViewGroup container, int layoutId, Object target) {
		// rootView is null until this runs, so onSkinChanged and setTitleBar must not be called
		// before it.
		rootView = inflater.inflate(layoutId, container, false);
		// Annotations are read from target, which need not be this fragment.
		ScreenHelper.inject(target, rootView);
		init(rootView);
		// ViewPager 中的页重建视图时会再次调用
		if (!SkinManager.getInstance().skinEventBus.isRegistered(this)) {
			SkinManager.getInstance().registerSkinChangeEvent(this);
		}
		onSkinChanged();
		return rootView;
	}

	protected void init(View root) {
	}

	/**
	 * 换肤消息与请求结果的入口；Fragment 已移除时丢弃
	 */
	public void onEventMainThread(Message msg) {
		if (!isAdded()) {
			return;
		}
		if (msg.what == R.id.onSkinChanged) {
			onSkinChanged();
		} else {
			onResponse(msg);
		}
	}

	protected void onResponse(Message msg) {
	}

	protected void onSkinChanged() {
		ScreenHelper.skinTitleBar(rootView);
	}

	public void setTitleBar(boolean showLeftBtn, int titleRes, boolean showRightBtn) {
		setTitleBar(showLeftBtn, getString(titleRes), showRightBtn);
	}

	public void setTitleBar(boolean showLeftBtn, String title, boolean showRightBtn) {
		ScreenHelper.setTitleBar(rootView, showLeftBtn, title, showRightBtn);
	}

	/**
	 * The host must be a BasicActivity, or this cast throws. The same holds for hideProgress and
	 * showToast.
	 */
	public void showProgress(String msg) {
		((BasicActivity) getActivity()).showProgress(msg);
	}

	public void hideProgress() {
		((BasicActivity) getActivity()).hideProgress();
	}

	public void showToast(String msg) {
		((BasicActivity) getActivity()).showToast(msg);
	}

	/**
	 * 关闭本界面(出栈)
	 */
	public void finish() {
		// Pops whatever entry is on top of the back stack. That closes this fragment only when its
		// transaction is that entry.
		getFragmentManager().popBackStack();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppDroid.getInstance().removeFragment(this);
		SkinManager.getInstance().unRegisterSkinChangeEvent(this);
		// Undoes any registration a subclass made on the default EventBus. The base class never
		// registers there itself.
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}
}

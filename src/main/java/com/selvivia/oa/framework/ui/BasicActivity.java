/*
 * Base for all screens. setContentView wires annotated views and handlers, runs init and applies
 * the skin. onResume starts a session check whose result comes back through onEventMainThread.
 * Skin messages and request replies share that one entry point and are split by Message.what. A
 * static list of live screens lets the session-expired dialog close them all.
 */
package com.selvivia.oa.framework.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.asyncquery.TaskExecutor;
import com.selvivia.oa.logic.home.service.SessionValidator;
import com.selvivia.oa.logic.skin.SkinManager;
import com.selvivia.oa.ui.LoginActivity;
import com.selvivia.oa.ui.more.ServerSettingActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有界面的基类：控件注入、换肤、请求结果分发、标题栏、进度框与提示
 */
public class BasicActivity extends FragmentActivity {

	/** 当前存活的界面，供 finishAll 使用 */
	private static final List<BasicActivity> activities = new ArrayList<BasicActivity>();

	private Dialog progressDialog;
	private AlertDialog sessionDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the removal in onDestroy, so the list holds only screens not yet destroyed.
		activities.add(this);
	}

	/**
	 * 设置布局后注入控件与事件，调用 init()，注册换肤并应用一次当前皮肤
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Injection must come before init, so that init can use the injected fields.
		ScreenHelper.inject(this, getWindow().getDecorView());
		init();
		// Skin registration happens only here, so a screen that never calls setContentView(int)
		// gets no skin changes.
		SkinManager.getInstance().registerSkinChangeEvent(this);
		onSkinChanged();
	}

	protected void init() {
	}

	/**
	 * 回到前台时检查登录会话是否过期(登录、服务器设置界面及未登录时不检查)
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!(this instanceof LoginActivity) && !(this instanceof ServerSettingActivity)
				&& AppDroid.getInstance().isLogined()) {
			// The Task delivers its result to this screen's onEventMainThread, with what set to
			// validateSession.
			TaskExecutor.getInstance().execute(new SessionValidator(R.id.validateSession, this));
		}
	}

	/**
	 * 换肤消息与请求结果的入口(EventBus 及 Task 调用)
	 */
	public void onEventMainThread(Message msg) {
		if (msg.what == R.id.onSkinChanged) {
			onSkinChanged();
		} else {
			// Every other message, including the replies posted by BaseLogic, goes to onResponse.
			onResponse(msg);
		}
	}

	/**
	 * Subclasses that override this should call super, or they lose the session-expired dialog.
	 */
	public void onResponse(Message msg) {
		// Only an obj of Boolean.TRUE shows the dialog. False, or a null result from a failed
		// check, does nothing.
		if (msg.what == R.id.validateSession && Boolean.TRUE.equals(msg.obj)) {
			// The dialog is built once and reused, so repeated expiry results show the same dialog
			// rather than stacking new ones.
			if (sessionDialog == null) {
				sessionDialog = new AlertDialog.Builder(this)
						.setMessage(R.string.dialog_message_session_expired)
						.setCancelable(false)
						.setPositiveButton(R.string.dialog_button_relogin, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(BasicActivity.this, LoginActivity.class));
								// The login screen is only created after this click returns, so it
								// is not yet in the list and finishAll does not close it.
								finishAll();
							}
						}).create();
			}
			sessionDialog.show();
		}
	}

	/**
	 * Overrides should call super to keep the title bar skinned.
	 */
	protected void onSkinChanged() {
		ScreenHelper.skinTitleBar(getWindow().getDecorView());
	}

	public void setTitleBar(boolean showLeftBtn, int titleRes, boolean showRightBtn) {
		setTitleBar(showLeftBtn, getString(titleRes), showRightBtn);
	}

	public void setTitleBar(boolean showLeftBtn, String title, boolean showRightBtn) {
		ScreenHelper.setTitleBar(getWindow().getDecorView(), showLeftBtn, title, showRightBtn);
	}

	/**
	 * 显示加载框，重复调用只更新文字
	 */
	public void showProgress(String msg) {
		if (progressDialog == null) {
			progressDialog = new Dialog(this, R.style.loading_dialog);
			progressDialog.setContentView(R.layout.dialog_loading);
		}
		((TextView) progressDialog.findViewById(R.id.tipTextView)).setText(msg);
		progressDialog.show();
	}

	public void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 使用应用上下文，界面 finish 之后也可调用
	 */
	public void showToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 结束所有存活的界面
	 */
	public void finishAll() {
		// finish() only requests the close. onDestroy, which removes the entry, runs later, so the
		// list does not change during this loop.
		for (BasicActivity activity : activities) {
			activity.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a showing progress dialog so that it does not outlive the screen's window.
		hideProgress();
		SkinManager.getInstance().unRegisterSkinChangeEvent(this);
		activities.remove(this);
	}
}

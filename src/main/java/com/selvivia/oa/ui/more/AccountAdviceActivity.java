/*
 * Collects feedback text and sends it through MoreLogic.feedBack. A submission needs at least 10
 * characters and a connected network. The reply in onResponse hides progress, then closes the
 * screen on success, or else shows the server's message or a generic failure toast.
 */
package com.selvivia.oa.ui.more;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.ui.BasicActivity;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.logic.more.logic.MoreLogic;
import com.selvivia.oa.logic.skin.SkinManager;
import com.selvivia.oa.util.NetworkUtils;

/**
 * 意见反馈
 */
public class AccountAdviceActivity extends BasicActivity {
	private MoreLogic moreLogic;
	@ViewInject(R.id.account_et_advice)
	private EditText editTextAdvice;
	@ViewInject(R.id.account_advice_submit)
	private Button submitBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_advice);
	}

	@Override
	protected void init() {
		super.init();
		setTitleBar(true, R.string.account_advice, false);
		moreLogic = new MoreLogic();
		// Registering makes the feedback reply arrive in this activity's onResponse.
		moreLogic.register(this);
	}

	@OnClick({ R.id.title_left_btn })
	public void onBackClick(View v) {
		finish();
	}

	@OnClick({ R.id.account_advice_submit })
	public void onSubmitClick(View v) {
		switch (v.getId()) {
		case R.id.account_advice_submit:
			// The raw text length is checked without trimming, so spaces count: 9 characters are
			// rejected with a toast and 10 pass. The break leaves the switch before anything is
			// sent.
			if (editTextAdvice.getText().toString().length() < 10) {
				showToast(getString(R.string.account_advice_null_content));
				break;
			}
			if (NetworkUtils.isNetworkConnected(this)) {
				showProgress(getString(R.string.feedback_advice_submit));
				moreLogic.feedBack(editTextAdvice.getText().toString());
			} else {
				showToast(getString(R.string.no_net));
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onSkinChanged() {
		super.onSkinChanged();
		// Each skin change restyles the submit button with the skin's normal and pressed images.
		submitBtn.setBackgroundDrawable(SkinManager
				.getInstance()
				.getStateDrawable("button_exit_current_account_normal.png",
						"button_exit_current_account_press.png"));
	}
	@Override
	public void onResponse(Message msg) {
		super.onResponse(msg);
		switch (msg.what) {
		case R.id.feedback:
			hideProgress();
			if (msg.obj instanceof InfoResult) {
				InfoResult infoResult = (InfoResult) msg.obj;
				if (infoResult.isSuccess()) {
					showToast(getString(R.string.feedback_advice_submit_success));
					// The screen closes only on success, so after a failure the typed text stays
					// for another try.
					finish();
				} else {
					if (!TextUtils.isEmpty(infoResult.getDesc())) {
						showToast(infoResult.getDesc());
					} else {
						showToast(getString(R.string.feedback_advice_submit_false));
					}
				}
			} else {
				showToast(getString(R.string.feedback_advice_submit_false));
			}
			break;

		default:
			break;
		}
	}
}

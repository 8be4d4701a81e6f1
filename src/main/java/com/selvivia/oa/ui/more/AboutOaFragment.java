/*
 * Shows the installed version and offers a version check, an about page and a help page. init
 * shows the version name and starts a check through MoreLogic when the network is connected.
 * onResponse compares version codes and, for a newer build, marks the version row and opens an
 * update dialog. hasNewVersion and versionInfo are shared between onResponse and the click
 * handler: once a newer build is known, tapping the version row reopens the dialog instead of
 * asking the server again. The dialog's update button opens the download URL with an ACTION_VIEW
 * intent.
 */
package com.selvivia.oa.ui.more;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.ui.BasicFragment;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.logic.more.logic.MoreLogic;
import com.selvivia.oa.logic.more.model.VersionInfo;
import com.selvivia.oa.logic.skin.SkinManager;
import com.selvivia.oa.util.APKUtil;
import com.selvivia.oa.util.Constants;
import com.selvivia.oa.util.NetworkUtils;

/**
* 关于oa
 */
public class AboutOaFragment extends BasicFragment{
    @ViewInject(R.id.about_oa_rl)
    private RelativeLayout aboutOa;
    @ViewInject(R.id.about_oa_rl_help)
    private RelativeLayout aboutOaHelp;
    @ViewInject(R.id.about_oa_rl_voesion_check)
    private RelativeLayout aboutOaVersion;
    @ViewInject(R.id.about_oa_tv_voesion_info)
    private TextView tvVersion;
    @ViewInject(R.id.about_oa_iv_voesion_check_info)
    private ImageView ivNewVersion;
    @ViewInject(R.id.tv_about_oa_version)
    private TextView versionTxt;
    
    /**
     * Set to true only right after versionInfo is assigned a newer build, so showApkUpdateAlert
     * can read versionInfo whenever this flag sends it there.
     */
    private boolean hasNewVersion = false;//是否有新版本标志位
    private MoreLogic moreLogic;
    private VersionInfo versionInfo;
    // 版本更新弹出框
 	private Dialog updateDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflate(inflater, container, R.layout.fragment_about_saike, this);
    }
    
    @Override
    protected void init(View v) {
    	super.init(v);
    	setTitleBar(true, R.string.about_oa, false);
    	versionTxt.setText("Version "+APKUtil.getVerName());
    	// The row starts in the "already newest" state until a check reply says otherwise.
    	ivNewVersion.setVisibility(View.INVISIBLE);
    	tvVersion.setText(getString(R.string.tv_about_oa_version_new));
        moreLogic = new MoreLogic();
        moreLogic.register(this);
        // With no network no automatic check is sent, but the user can still tap the version row.
        if(NetworkUtils.isNetworkConnected(getActivity())){
        	moreLogic.checkVersion();
        }
    }
    
    @OnClick({R.id.about_oa_rl_voesion_check, 
			R.id.about_oa_rl, R.id.about_oa_rl_help})
	public void itemClick(View v) {
		switch (v.getId()) {
		case R.id.about_oa_rl_voesion_check:
			if(hasNewVersion){
				showApkUpdateAlert();
			}else{
				// Only manual checks show progress, and hideProgress in onResponse covers both
				// kinds of check.
				showProgress(getString(R.string.requesting_text));
				moreLogic.checkVersion();
			}
			break;
		case R.id.about_oa_rl:
		    //跳转到关于OA
		    WebViewActivity.actionStart(getActivity(), Constants.WEBVIEW_FROM_ABOUT, null);
			break;
		case R.id.about_oa_rl_help:
		    //跳转到帮助
		    WebViewActivity.actionStart(getActivity(), Constants.WEBVIEW_FROM_HELP, null);
			break;

		default:
			break;
		}
	}
	
	@OnClick({R.id.title_left_btn})
    public void onBackClick(View v){
        finish();
    }

	@Override
	protected void onResponse(Message msg) {
		super.onResponse(msg);
		switch (msg.what) {
		case R.id.checkVersion:
			hideProgress();
			if (msg.obj instanceof InfoResult) {
				InfoResult infoResult = (InfoResult) msg.obj;
				if (infoResult.isSuccess()) {
					if (infoResult.getExtraObj() != null) {
						versionInfo = (VersionInfo) infoResult.getExtraObj();
						// Integer version codes decide the result. For example, installed 12
						// against server 13 marks an update, while 13 against 13 only shows a
						// toast that the app is current.
						if (APKUtil.getVerCode() < versionInfo.getVersionCode()) {
							ivNewVersion.setVisibility(View.VISIBLE);
							tvVersion.setText(getString(R.string.about_oa_tv_voesion_info));
							hasNewVersion = true;
							showApkUpdateAlert();
						} else {
							showToast(getString(R.string.tv_about_oa_version_new));
						}
					} else {
						// A success with no payload, a failed reply and a non-InfoResult message
						// all reset the row to "already newest" and clear the flag.
						ivNewVersion.setVisibility(View.INVISIBLE);
						tvVersion.setText(getString(R.string.tv_about_oa_version_new));
						hasNewVersion = false;
						if (!TextUtils.isEmpty(infoResult.getDesc())) {
							showToast(infoResult.getDesc());
						} else {
							showToast(getString(R.string.requesting_failure));
						}
					}
				} else {
					ivNewVersion.setVisibility(View.INVISIBLE);
					tvVersion.setText(getString(R.string.tv_about_oa_version_new));
					hasNewVersion = false;
					if (!TextUtils.isEmpty(infoResult.getDesc())) {
						showToast(infoResult.getDesc());
					} else {
						showToast(getString(R.string.requesting_failure));
					}
				}
			} else {
				ivNewVersion.setVisibility(View.INVISIBLE);
				tvVersion.setText(getString(R.string.tv_about_oa_version_new));
				hasNewVersion = false;
				showToast(getString(R.string.requesting_failure));
			}
			break;
		default:
			break;
		}
	}
	
    @Override
    protected void onSkinChanged() {
    	super.onSkinChanged();
    }
    
  	/**
  	 * 显示新版本
  	 */
  	private void showApkUpdateAlert() {
  		// The null check keeps at most one dialog open, so calls made while it is showing do
  		// nothing.
  		if (updateDialog == null) {
  			LayoutInflater inflater = (LayoutInflater) getActivity()
  					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  			updateDialog = new Dialog(getActivity(), R.style.Dialog);
  			View layout = inflater.inflate(R.layout.fragment_apk_update, null);
  			updateDialog.addContentView(layout, new ViewGroup.LayoutParams(
  					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  			updateDialog.setContentView(layout);
  			Button btUpdate = (Button) layout.findViewById(R.id.bt_apk_update_ok);
  			
  			// The update button takes its normal and pressed images from the current skin.
  			btUpdate.setBackgroundDrawable(SkinManager.getInstance()
  					.getStateDrawable("button_exit_current_account_normal.png",
  							"button_exit_current_account_press.png"));
  			TextView tvApkCode = (TextView) layout.findViewById(R.id.apk_code);
  			TextView tvApkContent = (TextView) layout
  					.findViewById(R.id.apk_content);
  			tvApkCode.setText(getString(R.string.apk_code) + " "
  					+ versionInfo.getVersionName());
  			tvApkContent.setText(versionInfo.getLog());
  			btUpdate.setOnClickListener(new View.OnClickListener() {
  				@Override
  				public void onClick(View v) {
  					// The download URL is handed to whatever app handles ACTION_VIEW for it.
  					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(versionInfo.getDownloadUrl()));
  					startActivity(intent);
  					updateDialog.dismiss();
  					// Clearing the field lets a later check build a new dialog with the latest
  					// versionInfo.
  					updateDialog = null;
  				}
  			});
  			Button btUpdateLater = (Button) layout
  					.findViewById(R.id.bt_apk_update_cancle);
  			btUpdateLater.setOnClickListener(new View.OnClickListener() {
  				@Override
  				public void onClick(View v) {
  					updateDialog.dismiss();
  					updateDialog = null;
  				}
  			});
  			// Cancelling with the back key or a touch outside the dialog does not pass through
  			// either button, so the field is cleared here as well.
  			updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
  				@Override
  				public void onCancel(DialogInterface dialog) {
  					updateDialog = null;

  				}
  			});
  			updateDialog.show();
  		}
  	}
}

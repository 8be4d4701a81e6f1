/*
 * Signs a user in against the configured server and, on success, hands off to MainTabActivity. A
 * login takes two requests through HomeLogic. The reply to userLogin arrives in onResponse, where
 * a 302 carries the session cookie; that cookie is passed to vertifyDevice with the device UUID,
 * and only the second reply decides success. Account, password and both checkbox states are kept
 * in SPDBHelper. init reads them back to prefill the form or log in at once, and a verified login
 * rewrites them. Skin changes and a server-supplied logo restyle the screen.
 */
package com.selvivia.oa.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.BaseLogic;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.ui.BasicActivity;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnCheckedChange;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.logic.home.logic.HomeLogic;
import com.selvivia.oa.logic.more.model.ServerInfo;
import com.selvivia.oa.logic.skin.SkinManager;
import com.selvivia.oa.ui.more.ServerSettingActivity;
import com.selvivia.oa.util.APKUtil;
import com.selvivia.oa.util.Constants;
import com.selvivia.oa.util.NetworkUtils;
import com.selvivia.oa.util.SPDBHelper;

/**
 * 登录界面
 */
public class LoginActivity extends BasicActivity {

    @ViewInject(R.id.login_account)
    private EditText accountEdt;
    @ViewInject(R.id.login_password)
    private EditText passwordEdt;
    @ViewInject(R.id.automatic_logon)
    private CheckBox autoLoginCB;
    @ViewInject(R.id.remerber_password)
    private CheckBox markPasswordCB;
    /**
     * Created in init and registered with this activity, so its request results come back through
     * onResponse. It is unregistered in onDestroy.
     */
    private HomeLogic homeLogic;
    @ViewInject(R.id.rl_login_background)
    private RelativeLayout rlLoginBackground;
    @ViewInject(R.id.bt_logon_ok)
    private Button btLogin;
    @ViewInject(R.id.remember_txt)
    private TextView rememberTxt;
    @ViewInject(R.id.auto_txt)
    private TextView autoTxt;
    @ViewInject(R.id.login_imageview)
    private ImageView logoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void init() {
        super.init();

        // Registration ID为空时重新初始化推送
        String regId = JPushInterface.getRegistrationID(getApplicationContext());
        // Push is re-initialised only when no registration ID exists yet; after a verified login,
        // syncRegistrationID sends that ID to the server.
        if( TextUtils.isEmpty(regId) ) {
            JPushInterface.init(this);
        }
        
        // 初始化成员变量
        homeLogic = new HomeLogic();
        homeLogic.register( this );
        
        // 默认读取账户记录
        String account = SPDBHelper.getInstance().getString("account", null);
        // Both values are null when nothing was stored, and setText(null) then leaves the field
        // empty.
        String password = SPDBHelper.getInstance().getString("password", null);
        accountEdt.setText(account);
        
        // 获取当前用户自动登录状态
        boolean autoLogin = SPDBHelper.getInstance().getBoolean("auto_login", false);
        boolean remberPassowrd = SPDBHelper.getInstance().getBoolean("remeber_password", false);
        // Auto login takes precedence over remember password. It checks both boxes, fills the
        // password and sends the same userLogin request as the button, so the screen can move on
        // with no user input. Remember alone only prefills the password.
        if (autoLogin) {
        	autoLoginCB.setChecked(true);
        	markPasswordCB.setChecked(true);
            passwordEdt.setText(password);
            showProgress(getString(R.string.requesting_text));
            homeLogic.userLogin(account, password);
        } else if (remberPassowrd) {
        	markPasswordCB.setChecked(true);
        	passwordEdt.setText(password);
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	ServerInfo serverInfo = AppDroid.getInstance().getServerInfo();
	    // The logo URL is the server address with the logo path appended. When there is no server
	    // info or no logo path, nothing is requested and the skin logo stays.
	    if (serverInfo != null && !TextUtils.isEmpty(serverInfo.getLogo())) {

    		// A maximum width and height of 0 tell Volley not to scale the bitmap, and RGB_565
    		// uses two bytes per pixel instead of four for ARGB_8888.
    		ImageRequest imageRequest = new ImageRequest(AppDroid.getInstance().getServerAddr() + serverInfo.getLogo(), 
		    		new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap response) {
						logoView.setImageBitmap(response);
					}
    			
    		}, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
				// A failed logo load is ignored and the current image stays.
				@Override
				public void onErrorResponse(VolleyError error) {
    				
				}
    		});
    		BaseLogic.getRequestQueue().add(imageRequest);
    		
	    }
    }

    @OnClick({ R.id.bt_logon_ok, R.id.login_server_config})
    public void onClick(View v) {
        switch (v.getId()) {
	        case R.id.bt_logon_ok:
	        	String account = accountEdt.getText().toString();
	        	String password = passwordEdt.getText().toString();
	            // The checks run in order and stop at the first failure: empty account, then empty
	            // password, then no network. Only when all three pass is progress shown and
	            // userLogin sent; its reply arrives in onResponse.
	            if (TextUtils.isEmpty(account)) {
	        		showToast(getString(R.string.account_null));
	        		break;
	        	}
	        	
	        	if (TextUtils.isEmpty(password)) {
	        		showToast(getString(R.string.password_null));
	        		break;
	        	}
            	
            	if (!NetworkUtils.isNetworkConnected(this)) {
            		showToast(getString(R.string.no_net));
            		break;
            	}
            	
        		showProgress(getString(R.string.requesting_text));
        		homeLogic.userLogin(account, password);
	            break;
	        case R.id.login_server_config:
	        	// Opens the server settings, tagged as coming from the login screen.
	        	ServerSettingActivity.actionStart(this, Constants.SERVER_SETTING_FROM_LOGIN);
	        	break;
	        default:
	        	break;
        }
    }
    
    @OnCheckedChange.OnCheckedChanged({ R.id.automatic_logon, R.id.remerber_password })
    public void onCheckedPassword(CompoundButton buttonView, boolean isChecked) {
    	// Keeps the rule that auto login implies remember password: checking auto login checks
    	// remember, and unchecking remember unchecks auto login. Changing the other box fires this
    	// listener again, but that second call matches neither action, so the chain stops after
    	// one step.
    	switch (buttonView.getId()) {
    	case R.id.automatic_logon:
        	if(isChecked) {
        		markPasswordCB.setChecked(true);
        	}
    		break;
    	case R.id.remerber_password:
        	if(!isChecked) {
        		autoLoginCB.setChecked(false);
        	}
    		break;
		default:
			break;
    	}
    }
    
    @Override
    protected void onSkinChanged() {
        super.onSkinChanged();
        logoView.setImageDrawable(SkinManager.getInstance().getStateDrawable("img_logo.png", null));
        btLogin.setBackgroundDrawable(SkinManager.getInstance().getStateDrawable("bt_login_normal.png", "bt_login_press.png"));
        // Skin paths are compared as exact strings, and any path other than the first two,
        // including null, selects the third background.
        if("skin/skin1/".equals(SkinManager.getInstance().mSkinPath)) {
        	rlLoginBackground.setBackgroundResource(R.drawable.login_background1);
        } else if("skin/skin2/".equals(SkinManager.getInstance().mSkinPath)) {
        	rlLoginBackground.setBackgroundResource(R.drawable.login_background2);
        } else {
        	rlLoginBackground.setBackgroundResource(R.drawable.login_background3);
        }
        autoTxt.setTextColor(SkinManager.getInstance().getLoginColor());
        rememberTxt.setTextColor(SkinManager.getInstance().getLoginColor());
    }

    @Override
    public void onResponse(Message msg) {
        switch (msg.what) {
        case R.id.userLogin:
            // 登录时第一次调用接口时其实是验证用户名和密码，这时不应该hideProgress()
            if (msg.obj instanceof ServerError) {
                ServerError error = (ServerError)msg.obj;
                if (error.networkResponse.statusCode == 302) {
                	String sessionInfo = error.networkResponse.headers.get("Set-Cookie");
                	String session = sessionInfo.split(";")[0];
                	homeLogic.vertifyDevice(accountEdt.getText().toString(), 
                			passwordEdt.getText().toString(), APKUtil.getUUID(), session);
                	break;
                } else {
                	hideProgress();
                    showToast(getString(R.string.login_failure_input_error));
                    break;
                }
            }
            // Reaching this point means userLogin did not return the 302, so the attempt has
            // ended. An InfoResult description is shown if present, otherwise a generic failure
            // message.
            hideProgress();
            if (msg.obj instanceof InfoResult) {
                InfoResult result = (InfoResult) msg.obj;
                if (!TextUtils.isEmpty(result.getDesc())) {
                	showToast(result.getDesc());
                } else {
                	showToast(getString(R.string.login_failure));
                }
                break;
            } else {
            	showToast(getString(R.string.login_failure));
                break;
            }
        case R.id.syncRegistrationID:
            // 上传Registration ID的结果,出错不处理
            if (msg.obj instanceof InfoResult) {
                InfoResult result = (InfoResult) msg.obj;
                if (result.isSuccess()) {
                	// The flag key joins a fixed prefix with the user name taken from the result's
                	// extra object, so each account records its own sync. A failed sync writes
                	// nothing.
                	String userName = String.valueOf(result.getExtraObj());
                	SPDBHelper.getInstance().putBoolean("sync_registration_id" + userName, true);
                }
            }
            break;
        case R.id.vertifyDevice:
        	hideProgress();
        	if (msg.obj instanceof InfoResult) {
        		final InfoResult result = (InfoResult)msg.obj;
        		// Success requires an InfoResult with isSuccess set, and its extra object is
        		// stored as session_key.
        		if (result.isSuccess()) {
        			// 登录成功以后处理
        			new Thread(new Runnable() {
						@Override
						public void run() {
							// 登录成功以后在本地写记录
				            SPDBHelper.getInstance().putString("session_key", result.getExtraObj().toString());
				            SPDBHelper.getInstance().putString("account", accountEdt.getText().toString());
				        	// Auto login also stores remember_password and the password, so the
				        	// stored state keeps the same rule the checkboxes enforce.
				        	if (autoLoginCB.isChecked()) {
				                // 如果配置了自动登录，则自动把用户标记为选择“记住密码”
				            	SPDBHelper.getInstance().putBoolean("auto_login", true);
				            	SPDBHelper.getInstance().putBoolean("remeber_password", true);
				            	SPDBHelper.getInstance().putString("password", passwordEdt.getText().toString());
				        	} else {
				            	SPDBHelper.getInstance().putBoolean("auto_login", false);
				        	}
				        	// Because checking auto login also checks remember, this block never
				        	// undoes the remember state the block above stored.
				        	if (markPasswordCB.isChecked()) {
				            	// 如果要求记住密码就记住
				        		SPDBHelper.getInstance().putBoolean("remeber_password", true);
				            	SPDBHelper.getInstance().putString("password", passwordEdt.getText().toString());
				        	} else {
				            	SPDBHelper.getInstance().putBoolean("remeber_password", false);
				            	SPDBHelper.getInstance().putString("password", null);
				        	}
				        	// 恢复推送
				        	if (JPushInterface.isPushStopped(getApplicationContext())) {
		                		JPushInterface.resumePush(getApplicationContext());
		                	}
				        	AppDroid.getInstance().setLogined(true);
				            AppDroid.getInstance().getServerInfo();
				            
				            SPDBHelper.getInstance().putString("password", passwordEdt.getText().toString());
				            // The timestamp key is per account: the fixed prefix followed by the
				            // account text.
				            SPDBHelper.getInstance().putLong("last_session_update_time" + accountEdt.getText().toString(), System.currentTimeMillis());
				            
			            	AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	                		PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 
	                				0, new Intent("REFRESH_SESSION"), 0);
	                		// Sets a repeating REFRESH_SESSION broadcast every 1800 * 1000 ms,
	                		// which is 30 minutes, first firing 30 minutes from now. It runs on
	                		// the elapsed clock, which keeps counting during sleep and wakes the
	                		// device. The same action and request code 0 give the same
	                		// PendingIntent, so a later login replaces this schedule rather than
	                		// adding a second one.
	                		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1800 * 1000L, 
	                				1800 * 1000L, pendingIntent);
						}
        			}).start();
		        	// Sent after every verified login; the reply is handled in the
		        	// syncRegistrationID case above.
		        	homeLogic.syncRegistrationID(accountEdt.getText().toString(), JPushInterface.getRegistrationID(getApplicationContext()));
		        	startActivity(new Intent(this, MainTabActivity.class));
		        	// Finishing removes the login screen, so Back from the main tabs does not
		        	// return to it.
		        	finish();
        			break;
        		} else {
        			// A failed verification shows the server's description, or a
        			// device-verification message if the server gave none.
        			if (!TextUtils.isEmpty(result.getDesc())) {
                    	showToast(result.getDesc());
                    } else {
                    	showToast(getString(R.string.device_verify_error));
                    }
                    break;
        		}
        	} else {
        		showToast(getString(R.string.device_verify_error));
        		break;
        	}
        default:
        	break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // homeLogic is null if init never ran. Unregistering stops late replies from reaching a
        // destroyed activity.
        if (homeLogic != null) {
            homeLogic.unregisterAll();
        }
    }

}

/*
 * Lets the user enter the OA server address and has it verified before it is stored. init uses the
 * stored server info and the entry value to choose between two paths: show the form, or skip
 * straight to LoginActivity. onClick checks the input and the network, then sends the address to
 * MoreLogic. The reply comes back through onResponse with what equal to R.id.serverVertify. On
 * success the verified ServerInfo is saved in AppDroid, and the value kept in from decides whether
 * the login screen is restarted or this page simply closes.
 */
package com.selvivia.oa.ui.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.ui.BasicActivity;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.logic.more.logic.MoreLogic;
import com.selvivia.oa.logic.more.model.ServerInfo;
import com.selvivia.oa.logic.skin.SkinManager;
import com.selvivia.oa.ui.LoginActivity;
import com.selvivia.oa.util.Constants;
import com.selvivia.oa.util.NetworkUtils;

/**
 * 服务器地址配置界面
 */
public class ServerSettingActivity extends BasicActivity {

    @ViewInject(R.id.bt_ok)
    private Button okBtn;
    @ViewInject(R.id.address_edt)
    private EditText addressEdt;
    /**
     * Created and registered in init; verification replies from it arrive in onResponse.
     */
    private MoreLogic moreLogic;
    /**
     * 从哪个入口进来
     */
    private int from;

    /**
     * 启动本页面，需要传递进入标识
     */
    public static void actionStart(Context context, int from) {
        // The entry value travels in the "setting_from" extra. init() reads it with the system
        // entry as the default, so a start from the launcher, without the extra, is that entry.
        Intent intent = new Intent(context, ServerSettingActivity.class);
        intent.putExtra("setting_from", from);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_configuration);
    }

    @Override
    protected void init() {
        super.init();
        // 接收更多页面逻辑请求
        moreLogic = new MoreLogic();
        // Registering this activity routes MoreLogic's replies to onResponse, so it has to happen
        // before onClick can call serverVertify.
        moreLogic.register(this);
        ServerInfo serverInfo = AppDroid.getInstance().getServerInfo();
        // The system entry is also the fallback when the extra is missing. LoginActivity passes the
        // login entry and the settings screen the setting entry.
        from = getIntent().getIntExtra("setting_from", Constants.SERVER_SETTING_FROM_SYSTEM);
        // With nothing stored yet, the field is pre-filled with a default address whatever the
        // entry point, and the page is never skipped.
        if (null == serverInfo) {
            addressEdt.setText("http://mail.oaserver.example:8091");
            setTitleBar(false, R.string.server_configure, false);
        } else {
            // 从系统启动，如果已设置服务器地址，跳过本页面自动进入登录界面
            if (from == Constants.SERVER_SETTING_FROM_SYSTEM) {
                // Only the system entry with an address already stored skips this page. finish()
                // keeps this page out of the back stack behind LoginActivity.
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Any entry other than the system one, with an address stored, shows the current
                // address so it can be edited.
                setTitleBar(true, R.string.server_configure, false);
                addressEdt.setText(serverInfo.getServerAddress());
            }
        }
    }

    @OnClick({R.id.bt_ok, R.id.title_left_btn})
    public void onClick(View v) {
        switch (v.getId()) {
            // 确定保存
            case R.id.bt_ok:
                // Empty input or a missing connection each stop with a toast before any request is
                // made. An address of only spaces is not empty to TextUtils.isEmpty, so it passes
                // and is sent for verification.
                String address = addressEdt.getText().toString();
                if (TextUtils.isEmpty(address)) {
                    showToast(getString(R.string.input_empty));
                } else if (!NetworkUtils.isNetworkConnected(this)) {
                    showToast(getString(R.string.no_net));
                } else {
                    showProgress(getString(R.string.requesting_text));
                    moreLogic.serverVertify(address);
                }
                break;
            case R.id.title_left_btn:
                finish();
                break;

        }
    }

    @Override
    public void onResponse(Message msg) {
        // 请求反馈处理
        switch (msg.what) {
            // 请求验证服务器
            case R.id.serverVertify:
                // The progress is hidden first, so it closes on success, on failure and on a reply
                // that is not an InfoResult alike.
                hideProgress();
                if (msg.obj instanceof InfoResult) {
                    InfoResult infoResult = (InfoResult) msg.obj;
                    if (infoResult.isSuccess()) {
                        // 保存服务地址
                        ServerInfo serverInfo = (ServerInfo) infoResult.getExtraObj();
                        // The ServerInfo saved is the one in the result's extra object, not the
                        // typed text; it replaces what AppDroid holds, and init reads that same
                        // object on later starts.
                        AppDroid.getInstance().setServerInfo(serverInfo);
                        // 设置成功
                        if (from == Constants.SERVER_SETTING_FROM_SYSTEM || from == Constants.SERVER_SETTING_FROM_SETTING) {
                            // 从系统或设置页进入
                            Intent intent = new Intent(this, LoginActivity.class);
                            intent.putExtra("server_change", true);
                            startActivity(intent);
                            finishAll();
                        } else {
                            // 从登录页进入
                            finish();
                        }
                        showToast(getString(R.string.setting_sucess));
                    } else {
                        // 设置失败
                        if (!TextUtils.isEmpty(infoResult.getDesc())) {
                            showToast(infoResult.getDesc());
                        } else {
                            showToast(getString(R.string.setting_failure));
                        }
                    }
                } else {
                    // 设置失败
                    showToast(getString(R.string.setting_failure));
                }
                break;
        }
    }

    @Override
    protected void onSkinChanged() {
        // 皮肤更换时更换状态图片
        super.onSkinChanged();
        // Reloads the confirm button's normal and pressed images from the current skin, so the
        // button follows a skin switch.
        okBtn.setBackgroundDrawable(SkinManager.getInstance().getStateDrawable(
          "button_exit_current_account_normal.png", "button_exit_current_account_press.png"));
    }
}

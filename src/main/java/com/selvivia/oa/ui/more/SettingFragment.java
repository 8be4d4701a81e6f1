/*
 * Runs the settings screen: attendance check-in and check-out, a forced contact list refresh,
 * links to the skin, server, push and about pages, and logging out. Check-in and check-out take
 * two steps. A click records the kind in checkType and asks LocationManager for a position.
 * onLocationResult then sends that position through MoreLogic, and onResponse shows the outcome.
 * The contact refresh goes through a ContactLogic created on first use, and its result is posted
 * on the EventBus. onDestroy unregisters both logic objects.
 */
package com.selvivia.oa.ui.more;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.framework.logic.InfoResult;
import com.selvivia.oa.framework.ui.BasicActivity;
import com.selvivia.oa.framework.ui.BasicFragment;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.logic.contact.logic.ContactLogic;
import com.selvivia.oa.logic.contact.model.ContactInfo;
import com.selvivia.oa.logic.more.logic.MoreLogic;
import com.selvivia.oa.logic.more.service.location.LocationInfo;
import com.selvivia.oa.logic.more.service.location.LocationManager;
import com.selvivia.oa.logic.skin.SkinManager;
import com.selvivia.oa.ui.LoginActivity;
import com.selvivia.oa.util.Constants;
import com.selvivia.oa.util.SPDBHelper;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 更多设置界面
 */
public class SettingFragment extends BasicFragment implements LocationManager.LocationResultListener {
    /**
     * 签到
     */
    @ViewInject(R.id.rl_work)
    private RelativeLayout rLWork;
    /**
     * 签退
     */
    @ViewInject(R.id.rl_go_off_work)
    private RelativeLayout rLGoOffWork;
    /**
     * 通讯录更新
     */
    @ViewInject(R.id.rl_contract_linkman_update)
    private RelativeLayout rLLinkmanUpdate;
    /**
     * 服务器设置
     */
    @ViewInject(R.id.rl_server_address)
    private RelativeLayout rLServerAddress;
    /**
     * 推送设置
     */
    @ViewInject(R.id.rl_new_message)
    private RelativeLayout rLSNewMessage;
    /**
     * 关于OA
     */
    @ViewInject(R.id.rl_about_oa)
    private RelativeLayout rLAboutOA;
    /**
     * 退出当前账号
     */
    @ViewInject(R.id.exit_current_account)
    private Button exitBtn;
    /**
     * 皮肤
     */
    @ViewInject(R.id.rl_system_skin)
    private RelativeLayout rLSystemSkin;
    /**
     * 更多页面逻辑
     */
    private MoreLogic moreLogic;
    /**
     * 个人联系人逻辑
     */
    private ContactLogic contactLogic;
    /**
     * 定位对象
     */
    private LocationManager locationManager;
    /**
     * 打卡类型，true为签到，false为签退
     */
    private boolean checkType = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflate(inflater, container, R.layout.fragment_setting, this);
    }

    @Override
    protected void init(View v) {
        super.init(v);
        setTitleBar(false, R.string.setting, false);
        moreLogic = new MoreLogic();
        // Registering here sends check-in and check-out replies to onResponse; contactLogic is
        // registered separately, only when a refresh is first requested.
        moreLogic.register(this);
    }

    @OnClick({R.id.rl_work, R.id.rl_go_off_work, R.id.rl_contract_linkman_update, R.id.rl_system_skin,
      R.id.rl_server_address, R.id.rl_new_message, R.id.rl_about_oa, R.id.exit_current_account})
    public void itemClick(View v) {
        switch (v.getId()) {
            // 签到
            case R.id.rl_work:
                // checkType has to be set before the request, because onLocationResult reads it to
                // choose checkIn or checkOut. The progress shown here is hidden in onResponse or
                // in locationError.
                showProgress(getString(R.string.check_in_attendance_progress));
                checkType = true;
                locationManager = LocationManager.getInstance();
                locationManager.requestLocation(this);
                break;
            // 签退
            case R.id.rl_go_off_work:
                // Same flow as check-in, with checkType false. Clicking either row again before
                // the position arrives overwrites checkType, so the position is sent under the
                // latest choice.
                showProgress(getString(R.string.check_out_attendance_progress));
                checkType = false;
                locationManager = LocationManager.getInstance();
                locationManager.requestLocation(this);
                break;
            // 联系人更新
            case R.id.rl_contract_linkman_update:
                // 最后更新时间重置为初始时间
                showProgress(getString(R.string.requesting_text));
                // ContactLogic is created and registered once, on the first refresh, and reused
                // after that.
                if (null == contactLogic) {
                    contactLogic = new ContactLogic();
                    contactLogic.register(this);
                }
                // The last-update time is stored per account by appending the account to the key;
                // with no stored account, Java string concatenation makes the key end in "null".
                // Writing the fixed start time before getContactList makes this account's
                // timestamp start over.
                String account = SPDBHelper.getInstance().getString("account", null);
                SPDBHelper.getInstance().putString("last_conatct_update_time" + account, "1970/01/01 00:00:00");
                // 请求通讯录更新
                contactLogic.getContactList();
                break;
            // 系统皮肤
            case R.id.rl_system_skin:
                startActivity(new Intent(getActivity(), SystemSkinActivity.class));
                break;
            // 服务器地址配置
            case R.id.rl_server_address:
                // The setting entry value makes ServerSettingActivity show the stored address and,
                // after a successful check, restart the login screen.
                ServerSettingActivity.actionStart(getActivity(), Constants.SERVER_SETTING_FROM_SETTING);
                break;
            // 新消息提醒
            case R.id.rl_new_message:
                startActivity(new Intent(getActivity(), PushSettingActivity.class));
                break;
            case R.id.rl_about_oa:
                // The about page is added over the current content instead of replacing it, and
                // addToBackStack(null) lets the back key remove it again.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                AboutOaFragment aboutOaFragment = new AboutOaFragment();
                transaction.add(R.id.content_view, aboutOaFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.exit_current_account:
                // 退出当前账号
                // 清空通知
                NotificationManager notifyManager = (NotificationManager) getActivity().getSystemService(
                  Context.NOTIFICATION_SERVICE);
                notifyManager.cancelAll();
                // 停止极光推送
                JPushInterface.stopPush(AppDroid.getInstance().getApplicationContext());
                // 取消定时器
                AlarmManager manager = (AlarmManager) getActivity()
                  .getSystemService(Context.ALARM_SERVICE);
                // The PendingIntent is rebuilt with the same REFRESH_SESSION action and request
                // code 0, because AlarmManager.cancel removes alarms whose intents are equal to
                // this one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(AppDroid.getInstance().getApplicationContext(), 0, new Intent(
                  "REFRESH_SESSION"), 0);
                manager.cancel(pendingIntent);
                AppDroid.getInstance().setLogined(false);
                // 最后定时任务刷新session的时间置为0
                String account2 = SPDBHelper.getInstance().getString("account", null);
                // The session refresh time is reset under the same per-account key pattern as the
                // contact update time.
                SPDBHelper.getInstance().putLong("last_session_update_time" + account2, 0);
                // 清空存储密码并取消自动登录和记住密码的选中状态
                SPDBHelper.getInstance().putString("password", null);
                SPDBHelper.getInstance().putBoolean("auto_login", false);
                SPDBHelper.getInstance().putBoolean("remeber_password", false);
                // 结束所有界面
                BasicActivity basicActivity = (BasicActivity) getActivity();
                // The cast requires the host activity to be a BasicActivity. After finishAll,
                // LoginActivity is started and the host activity is also finished explicitly.
                basicActivity.finishAll();
                // 跳转至登录界面
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().finish();
                break;
        }
    }

    @Override
    protected void onSkinChanged() {
        // 皮肤更换时更换状态图片
        super.onSkinChanged();
        // Reloads the logout button's normal and pressed images from the current skin whenever the
        // skin changes.
        exitBtn.setBackgroundDrawable(SkinManager.getInstance().getStateDrawable(
          "button_exit_current_account_normal.png", "button_exit_current_account_press.png"));
    }

    @Override
    protected void onResponse(Message msg) {
        super.onResponse(msg);
        switch (msg.what) {
            // 联系人更新结果反馈
            case R.id.queryContactFromServer:
                // Each case below hides the progress that the matching click showed.
                hideProgress();
                if (msg.obj instanceof InfoResult) {
                    InfoResult infoResult = (InfoResult) msg.obj;
                    if (msg.obj != null) {
                        if (infoResult.isSuccess()) {
                            // On success the list is wrapped in a Message whose what is
                            // R.id.updateContact and posted on the default EventBus, so
                            // subscribers there get the new contacts; this fragment itself only
                            // shows a toast.
                            List<ContactInfo> contactInfos = (List<ContactInfo>) infoResult.getExtraObj();
                            Message upMsg = new Message();
                            upMsg.what = R.id.updateContact;
                            upMsg.obj = contactInfos;
                            EventBus.getDefault().post(upMsg);
                            showToast(getString(R.string.contact_update_success));
                        } else {
                            // A failed request shows the server's description when present, and
                            // the generic request failure text otherwise.
                            if (!TextUtils.isEmpty(infoResult.getDesc())) {
                                showToast(infoResult.getDesc());
                            } else {
                                showToast(getString(R.string.requesting_failure));
                            }
                        }
                    } else {
                        showToast(getString(R.string.requesting_failure));
                    }
                } else {
                    showToast(getString(R.string.requesting_failure));
                }
                break;
            // 签到结果反馈
            case R.id.checkin:
                hideProgress();
                // Setting the listener to null detaches this fragment from the shared
                // LocationManager once the check-in reply is in.
                locationManager.setResultListener(null);
                if (msg.obj instanceof InfoResult) {
                    InfoResult infoResult = (InfoResult) msg.obj;
                    if (infoResult.isSuccess()) {
                        showToast(getString(R.string.check_in_sunmit_resultt_success));
                    } else {
                        if (!TextUtils.isEmpty(infoResult.getDesc())) {
                            showToast(infoResult.getDesc());
                        } else {
                            showToast(getString(R.string.check_in_sunmit_resultt_false));
                        }
                    }
                } else {
                    showToast(getString(R.string.check_in_sunmit_resultt_false));
                }
                break;
            // 签退结果反馈
            case R.id.checkout:
                hideProgress();
                // Detaches from the LocationManager in the same way once the check-out reply
                // arrives.
                locationManager.setResultListener(null);
                if (msg.obj instanceof InfoResult) {
                    InfoResult infoResult = (InfoResult) msg.obj;
                    if (infoResult.isSuccess()) {
                        showToast(getString(R.string.check_out_sunmit_resultt_success));
                    } else {
                        if (!TextUtils.isEmpty(infoResult.getDesc())) {
                            showToast(infoResult.getDesc());
                        } else {
                            showToast(getString(R.string.check_out_sunmit_resultt_false));
                        }
                    }
                } else {
                    showToast(getString(R.string.check_out_sunmit_resultt_false));
                }
                break;
        }
    }

    @Override
    public void onLocationResult(LocationInfo locationInfo) {
        // 定位结束以后上传位置信息，判断是签到还是签退行为
        if (checkType) {
            // Longitude comes before latitude; both are sent as strings, together with the address
            // text.
            moreLogic.checkIn(String.valueOf(locationInfo.getLongitude()), String.valueOf(locationInfo.getLatitude()),
              locationInfo.getAddressDesc());
        } else {
            moreLogic.checkOut(String.valueOf(locationInfo.getLongitude()), String.valueOf(locationInfo.getLatitude()),
              locationInfo.getAddressDesc());
        }
    }

    @Override
    public void locationError(LocationManager.ErrorTypes errorTypes) {
        // 定位错误时显示错误信息
        hideProgress();
        showToast(getString(R.string.check_baidu_location_false));
    }

    @Override
    public void onDestroy() {
        // Both logic objects are unregistered so that replies arriving later no longer reach this
        // fragment; contactLogic stays null unless a refresh was requested.
        super.onDestroy();
        // 取消事件监听
        if (null != contactLogic) {
            contactLogic.unregisterAll();
        }
        if (null != moreLogic) {
            moreLogic.unregisterAll();
        }
    }
}

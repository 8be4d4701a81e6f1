/*
 * Three on/off buttons control notice, to-do and news push messages, and each one is backed by a
 * boolean stored in SPDBHelper under its own key. A tap flips the stored value, then
 * refreshSwitches redraws all three buttons from storage, so the stored value rather than the
 * button decides what is shown. The same redraw runs when the skin changes, taking the on and off
 * images from SkinManager.
 */
package com.selvivia.oa.ui.more;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selvivia.oa.R;
import com.selvivia.oa.framework.ui.BasicActivity;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.logic.skin.SkinManager;
import com.selvivia.oa.util.SPDBHelper;

/**
 * 消息推送设置
 *
 */
public class PushSettingActivity extends BasicActivity {
    @ViewInject(R.id.notice_switch)
    private Button noticeSwitch;
    @ViewInject(R.id.todo_switch)
    private Button todoSwitch;
    @ViewInject(R.id.news_switch)
    private Button newsSwitch;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_setting);
    }
    
    @Override
    protected void init() {
        super.init();
        setTitleBar(true, R.string.push_setting, false);
    }
    
    @OnClick({ R.id.title_left_btn })
    public void onBackClick(View v) {
        finish();
    }
    
    @OnClick({ R.id.notice_switch, R.id.todo_switch, R.id.news_switch })
    public void switchClick(View v) {
        switch (v.getId()) {
            case R.id.notice_switch:
                // A missing key reads as true, so every switch starts on. This default must match
                // the one in refreshSwitches.
                boolean isNoticeOpened = SPDBHelper.getInstance().getBoolean("notice_switch", true);
                // Stores the opposite of the value read, e.g. a missing key reads as true and is
                // saved as false.
                SPDBHelper.getInstance().putBoolean("notice_switch", !isNoticeOpened);
                break;

            case R.id.todo_switch:
                boolean isTodoOpened = SPDBHelper.getInstance().getBoolean("todo_switch", true);
                SPDBHelper.getInstance().putBoolean("todo_switch", !isTodoOpened);
                break;

            case R.id.news_switch:
                boolean isNewsOpened = SPDBHelper.getInstance().getBoolean("news_switch", true);
                SPDBHelper.getInstance().putBoolean("news_switch", !isNewsOpened);
                break;

            default:
                break;
        }
        // Runs after every click, so each button always matches the stored values.
        refreshSwitches();
    }
    
    @Override
    protected void onSkinChanged() {
        super.onSkinChanged();
        refreshSwitches();
    }
    
    /**
     * Reads each key with a default of true, the same default switchClick uses, and gives its
     * button the skin's switch_on or switch_off image with no pressed-state image.
     */
    private void refreshSwitches() {
        if (SPDBHelper.getInstance().getBoolean("notice_switch", true)) {
            noticeSwitch.setBackgroundDrawable(SkinManager.getInstance().getStateDrawable("switch_on.png", null));
        } else {
            noticeSwitch.setBackgroundDrawable(SkinManager.getInstance().getStateDrawable("switch_off.png", null));
        }
        
        if (SPDBHelper.getInstance().getBoolean("todo_switch", true)) {
            todoSwitch.setBackgroundDrawable(SkinManager.getInstance().getStateDrawable("switch_on.png", null));
        } else {
            todoSwitch.setBackgroundDrawable(SkinManager.getInstance().getStateDrawable("switch_off.png", null));
        }
        
        if (SPDBHelper.getInstance().getBoolean("news_switch", true)) {
            newsSwitch.setBackgroundDrawable(SkinManager.getInstance().getStateDrawable("switch_on.png", null));
        } else {
            newsSwitch.setBackgroundDrawable(SkinManager.getInstance().getStateDrawable("switch_off.png", null));
        }
    }
}

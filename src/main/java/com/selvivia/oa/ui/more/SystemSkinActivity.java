/*
 * Lets the user pick one of three skins and marks the active one with a check image. init reads
 * SkinManager's current path to place the mark. Each click saves a new path through saveAppSkin
 * and moves the mark to match. The path strings in init and in onClick are the same, so they must
 * be changed together.
 */
package com.selvivia.oa.ui.more;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.selvivia.oa.R;
import com.selvivia.oa.framework.ui.BasicActivity;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.logic.skin.SkinManager;

/**
 * 系统皮肤界面
 */
public class SystemSkinActivity extends BasicActivity {

    @ViewInject(R.id.skin1_img)
    private ImageView skin1Img;
    @ViewInject(R.id.skin2_img)
    private ImageView skin2Img;
    @ViewInject(R.id.skin3_img)
    private ImageView skin3Img;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_skin);
    }

    @Override
    protected void init() {
        // 设置显示对号
        super.init();
        setTitleBar(true, R.string.system_skin_config, false);
        // Any path other than the first two, null included, marks the third skin.
        String skinPath = SkinManager.getInstance().mSkinPath;
        // Calling equals on the literal keeps a null skinPath from throwing.
        if ("skin/skin1/".equals(skinPath)) {
            skin1Img.setVisibility(View.VISIBLE);
            skin2Img.setVisibility(View.GONE);
            skin3Img.setVisibility(View.GONE);
        } else if ("skin/skin2/".equals(skinPath)) {
            skin1Img.setVisibility(View.GONE);
            skin2Img.setVisibility(View.VISIBLE);
            skin3Img.setVisibility(View.GONE);
        } else {
            skin1Img.setVisibility(View.GONE);
            skin2Img.setVisibility(View.GONE);
            skin3Img.setVisibility(View.VISIBLE);
        }
    }

    @OnClick({R.id.system_skin_iv_one, R.id.system_skin_iv_two, R.id.system_skin_iv_three, R.id.title_left_btn})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.system_skin_iv_one:
                // 换图标1
                SkinManager.getInstance().saveAppSkin("skin/skin1/");
                skin1Img.setVisibility(View.VISIBLE);
                skin2Img.setVisibility(View.GONE);
                skin3Img.setVisibility(View.GONE);
                break;
            case R.id.system_skin_iv_two:
                // 换图标2
                SkinManager.getInstance().saveAppSkin("skin/skin2/");
                skin1Img.setVisibility(View.GONE);
                skin2Img.setVisibility(View.VISIBLE);
                skin3Img.setVisibility(View.GONE);
                break;
            case R.id.system_skin_iv_three:
                // 换图标3
                SkinManager.getInstance().saveAppSkin("skin/skin3/");
                skin1Img.setVisibility(View.GONE);
                skin2Img.setVisibility(View.GONE);
                skin3Img.setVisibility(View.VISIBLE);
                break;
            case R.id.title_left_btn:
                finish();
                break;
        }

    }

    @Override
    protected void onSkinChanged() {
        // No view of this page needs re-skinning beyond what BasicActivity already does.
        super.onSkinChanged();
    }

}

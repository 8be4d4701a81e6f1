/*
 * Keeps the current skin folder under assets, persisted under the key skin_path, and serves
 * drawables and colors for it. saveAppSkin checks the new path against the three known folders,
 * saves it, updates mSkinPath and posts an onSkinChanged Message. It posts on a private EventBus,
 * so only hosts registered through registerSkinChangeEvent are told. getDrawable reads from the
 * current skin folder with skin/common/ as fallback, and the state-selector helpers wrap it.
 */
package com.selvivia.oa.logic.skin;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Message;
import android.text.TextUtils;

import com.selvivia.oa.AppDroid;
import com.selvivia.oa.R;
import com.selvivia.oa.util.SPDBHelper;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 皮肤管理类，应用换肤逻辑
 *
 */
public class SkinManager {

	/**代表皮肤1*/
	public static final String SKIN_PATH1 = "skin/skin1/";
	/**代表皮肤2*/
	public static final String SKIN_PATH2 = "skin/skin2/";
	/**代表皮肤3*/
	public static final String SKIN_PATH3 = "skin/skin3/";
	/**通用资源所在的目录*/
	private static final String SKIN_COMMON_PATH = "skin/common/";
	/**EventBus执行主题*/
	public EventBus skinEventBus;
	/**保存当前皮肤路径信息*/
	private final String SP_SKIN_KEY = "skin_path";
	/**SPDBHelper实例*/
	private SPDBHelper spdbHelper;
	/**当前使用的皮肤路径*/
	public String mSkinPath;
	/**代表所有皮肤路径的集合*/
	public List<String> skinPaths;
	private AssetManager mAssetManager;
	private static SkinManager sInstance;

	public static SkinManager getInstance() {
		if (sInstance == null) {
			sInstance = new SkinManager();
		}
		return sInstance;
	}

	private SkinManager() {
		spdbHelper = SPDBHelper.getInstance();
		//获取加载皮肤路径信息，默认加载皮肤1
		mSkinPath = spdbHelper.getString(SP_SKIN_KEY, SKIN_PATH1);
		skinPaths = new ArrayList<String>();
		skinPaths.add(SKIN_PATH1);
		skinPaths.add(SKIN_PATH2);
		skinPaths.add(SKIN_PATH3);
		mAssetManager = AppDroid.getInstance().getAssets();
		skinEventBus = new EventBus();
	}
	
	/**
	 * 注册换肤监听宿主
	 * @param host
	 */
	public void registerSkinChangeEvent(Object host) {
		skinEventBus.register(host);
	}
	
	/**
	 * 注销换肤监听宿主
	 * @param host
	 */
	public void unRegisterSkinChangeEvent(Object host) {
		skinEventBus.unregister(host);
	}
	
	/**
	 * 皮肤改变，通知界面更换皮肤
	 */
	private void changeSkin() {
		Message msg = new Message();
		msg.what = R.id.onSkinChanged;
		skinEventBus.post(msg);
	}
	
	/**
	 * 保存换肤信息
	 * @param skinPath
	 */
	public void saveAppSkin(String skinPath) {
		// Unknown paths, including null, fall back to skin 1; for example
		// saveAppSkin("skin/skin4/") saves and posts skin/skin1/.
		if (!skinPaths.contains(skinPath)) {
			skinPath = SKIN_PATH1;
		}
		spdbHelper.putString(SP_SKIN_KEY, skinPath);
		mSkinPath = skinPath;
		// Posted after mSkinPath is set, so hosts that rebuild drawables on the event read the new
		// folder.
		changeSkin();
	}
	
	/**
	 * 获取界面使用的背景选择器
	 * @param normalDrawable
	 * @param pressedDrawable
	 * @return
	 */
	public StateListDrawable getStateDrawable(String normalDrawable,String pressedDrawable) {
		StateListDrawable selector = new StateListDrawable();
		// The pressed state is added first because a StateListDrawable uses the first entry that
		// matches; the empty state set matches every state, so it must stay last.
		selector.addState(new int[]{android.R.attr.state_pressed}, getDrawable(pressedDrawable));
	    selector.addState(new int[]{}, getDrawable(normalDrawable));
	    return selector;
	}
	
	/**
	 * 获取checked状态使用的背景选择器
	 * @param checkedDrawable
	 * @param unCheckedDrawable
	 * @return
	 */
	public StateListDrawable getCheckedStateDrawable(String checkedDrawable, String unCheckedDrawable) {
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[]{android.R.attr.state_checked}, getDrawable(checkedDrawable));
	    // The negative attribute means not checked, so one of the two entries matches any state.
	    selector.addState(new int[]{-android.R.attr.state_checked}, getDrawable(unCheckedDrawable));
	    return selector;
	}

	/**
	 * 获取selected状态使用的背景选择器
	 * @param selectedDrawable
	 * @param unSelectedDrawable
	 * @return
	 */
	public StateListDrawable getSelectedStateDrawable(String selectedDrawable, String unSelectedDrawable) {
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[]{android.R.attr.state_selected}, getDrawable(selectedDrawable));
		selector.addState(new int[]{-android.R.attr.state_selected}, getDrawable(unSelectedDrawable));
		return selector;
	}
	
	/**
	 * 获取fileName名称的Drawable对象
	 * @param fileName 为空时返回null
	 * @return
	 */
	public Drawable getDrawable(String fileName) {
		Drawable drawable = null;
		if (!TextUtils.isEmpty(fileName)) {
			// Example: with skin 2 current, "btn.png" is read from skin/skin2/btn.png, then from
			// skin/common/btn.png if that fails; if both fail, null is returned. Both streams are
			// closed by try-with-resources.
			try (InputStream in = mAssetManager.open(mSkinPath + fileName)) {
				drawable = Drawable.createFromStream(in, null);
			} catch (IOException e) {
				try (InputStream in = mAssetManager.open(SKIN_COMMON_PATH + fileName)) {
					//如果获取皮肤指定名称下的资源失败，就从公共目录下去找
					drawable = Drawable.createFromStream(in, null);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return drawable;
	}
	
	/**
	 * 代办模块列表的item选中文字颜色
	 * @return
	 */
	public int getTodoSelectedColor() {
		int color;
		// Any path other than skin 1 or 2, including an unchecked stored value, gets the third
		// color.
		if (SKIN_PATH1.equals(mSkinPath)) {
			color = Color.parseColor("#ff5b0b");
		} else if (SKIN_PATH2.equals(mSkinPath)) {
			color = Color.parseColor("#0d7fd8");
		} else {
			color = Color.parseColor("#39c1a9");
		}
		return color;
	}

	/**
	 * 登录界面link文字颜色
	 * @return
	 */
	public int getLoginColor() {
		int color;
		// Skin 1 and skin 3 share one color; only skin 2 differs.
		if (SKIN_PATH1.equals(mSkinPath)) {
			color = Color.parseColor("#828C99");
		} else if (SKIN_PATH2.equals(mSkinPath)) {
			color = Color.parseColor("#FFFFFF");
		} else {
			color = Color.parseColor("#828C99");
		}
		return color;
	}
	
	/**
	 * 代办模块列表的item非选中文字颜色
	 * @return
	 */
	public int getTodoUnSelectedColor() {
		// The same color for every skin.
		return Color.parseColor("#696969");
	}
	
}

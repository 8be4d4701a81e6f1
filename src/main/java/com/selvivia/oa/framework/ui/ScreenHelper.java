/*
 * Shared helpers for BasicActivity and BasicFragment. inject uses reflection to fill annotated
 * fields with views found under a root, and to attach listeners that call annotated methods.
 * setTitleBar and skinTitleBar update the common title bar by view id. Listener calls go through
 * invoke, which rethrows any reflection failure as a RuntimeException.
 */
package com.selvivia.oa.framework.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selvivia.oa.R;
import com.selvivia.oa.framework.ui.base.annotations.ViewInject;
import com.selvivia.oa.framework.ui.base.annotations.event.OnCheckedChange;
import com.selvivia.oa.framework.ui.base.annotations.event.OnClick;
import com.selvivia.oa.framework.ui.base.annotations.event.OnItemClick;
import com.selvivia.oa.logic.skin.SkinManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * BasicActivity 与 BasicFragment 共用：注解注入、通用标题栏
 */
final class ScreenHelper {

	private ScreenHelper() {
	}

	/**
	 * 按注解把 root 下的控件赋给 target 的字段，并绑定事件方法；找不到的 id 跳过
	 */
	static void inject(final Object target, View root) {
		try {
			// getDeclaredFields sees only the target's own class, so annotated fields in a
			// superclass are not filled.
			for (Field field : target.getClass().getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject != null) {
					field.setAccessible(true);
					// A field whose id is missing from the layout is set to null.
					field.set(target, root.findViewById(inject.value()));
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		// Only methods declared on the target's own class are bound.
		for (final Method method : target.getClass().getDeclaredMethods()) {
			method.setAccessible(true);
			OnClick onClick = method.getAnnotation(OnClick.class);
			if (onClick != null) {
				// One listener per method is shared by every id listed in its annotation.
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						invoke(method, target, v);
					}
				};
				// Example: @OnClick({R.id.a, R.id.b}) puts one listener on both views. An id not
				// found under root is skipped.
				for (int id : onClick.value()) {
					View v = root.findViewById(id);
					if (v != null) {
						v.setOnClickListener(listener);
					}
				}
			}
			OnItemClick onItemClick = method.getAnnotation(OnItemClick.class);
			if (onItemClick != null) {
				AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						invoke(method, target, parent, view, position, id);
					}
				};
				for (int id : onItemClick.value()) {
					// The view must be an AdapterView, or the cast throws.
					View v = root.findViewById(id);
					if (v != null) {
						((AdapterView<?>) v).setOnItemClickListener(listener);
					}
				}
			}
			OnCheckedChange.OnCheckedChanged onChecked = method.getAnnotation(OnCheckedChange.OnCheckedChanged.class);
			if (onChecked != null) {
				CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						invoke(method, target, buttonView, isChecked);
					}
				};
				for (int id : onChecked.value()) {
					// The view must be a CompoundButton, or the cast throws.
					View v = root.findViewById(id);
					if (v != null) {
						((CompoundButton) v).setOnCheckedChangeListener(listener);
					}
				}
			}
		}
	}

	private static void invoke(Method method, Object target, Object... args) {
		try {
			// The method's parameters must match the listener's arguments exactly. Otherwise
			// invoke fails, and the failure is rethrown.
			method.invoke(target, args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 设置通用标题栏(layout_common_title)：左右按钮只控制显示，不绑定点击
	 */
	static void setTitleBar(View root, boolean showLeftBtn, CharSequence title, boolean showRightBtn) {
		((TextView) root.findViewById(R.id.title_txt)).setText(title);
		// The layout must contain title_txt, title_left_btn and title_right_btn, or these lookups
		// return null and throw.
		root.findViewById(R.id.title_left_btn).setVisibility(showLeftBtn ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.title_right_btn).setVisibility(showRightBtn ? View.VISIBLE : View.GONE);
	}

	/**
	 * 按当前皮肤设置标题栏背景，界面没有标题栏时不处理
	 */
	static void skinTitleBar(View root) {
		View titleLay = root.findViewById(R.id.title_lay);
		if (titleLay == null) {
			return;
		}
		String skinPath = SkinManager.getInstance().mSkinPath;
		// Comparing from the constants means a null skin path falls through to the third
		// background instead of throwing.
		if (SkinManager.SKIN_PATH1.equals(skinPath)) {
			titleLay.setBackgroundResource(R.drawable.bg_layout_title1);
		} else if (SkinManager.SKIN_PATH2.equals(skinPath)) {
			titleLay.setBackgroundResource(R.drawable.bg_layout_title2);
		} else {
			titleLay.setBackgroundResource(R.drawable.bg_layout_title3);
		}
	}
}

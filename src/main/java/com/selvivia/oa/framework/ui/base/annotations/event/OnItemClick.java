/*
 * Marks a method that ScreenHelper.inject sets as the item-click listener on each listed view,
 * which must be an AdapterView.
 */
package com.selvivia.oa.framework.ui.base.annotations.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 列表项点击事件：方法签名 (AdapterView, View, int, long)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnItemClick {
	int[] value();
}

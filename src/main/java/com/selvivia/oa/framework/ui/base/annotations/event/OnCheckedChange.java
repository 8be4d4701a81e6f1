/*
 * ScreenHelper reads only the nested OnCheckedChanged. The outer type has no retention or target
 * and serves only to hold it.
 */
package com.selvivia.oa.framework.ui.base.annotations.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 选中状态改变事件，使用其内部注解 OnCheckedChanged
 */
public @interface OnCheckedChange {

	/**
	 * 方法签名 (CompoundButton, boolean)
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	@interface OnCheckedChanged {
		/**
		 * Ids of the CompoundButtons whose check listener calls the method.
		 */
		int[] value();
	}
}

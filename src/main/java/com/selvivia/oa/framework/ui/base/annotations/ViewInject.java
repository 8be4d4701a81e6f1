/*
 * Marks a field for ScreenHelper.inject. Runtime retention lets reflection read the id when
 * injection runs.
 */
package com.selvivia.oa.framework.ui.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注入控件：字段被赋值为界面中 id 为 value 的 View
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {
	int value();
}

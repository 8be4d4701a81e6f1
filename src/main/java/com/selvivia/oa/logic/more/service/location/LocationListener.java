/*
 * Two no-argument callbacks, onLocation and showLocation, for implementers to act on.
 */
package com.selvivia.oa.logic.more.service.location;

/**
 * 监听位置服务的状态
 */
public interface LocationListener {

	public void onLocation();
	
	public void showLocation();
	
}

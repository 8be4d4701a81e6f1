/*
 * Wraps a single location client, configured once in the private constructor, and delivers each
 * result to whichever listener was stored last. requestLocation stores the listener, starts the
 * client if needed and asks for a fix. The inner listener then turns each fix into a LocationInfo
 * or an error callback. Because all callers share one listener field, a later request replaces an
 * earlier caller's listener.
 */
package com.selvivia.oa.logic.more.service.location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.selvivia.oa.AppDroid;
import com.selvivia.oa.framework.log.Logger;

/**
 * 位置服务逻辑
 */
public class LocationManager {

	private final static String TAG = "LocationManager";
	
	private static LocationManager sInstance;
	
	public LocationClient mLocationClient = null;
	
	/**
	 * May be null; results are then dropped.
	 */
	private LocationResultListener resultListener;
	
	/**
	 * 定位错误返回码枚举
	 */
	public static enum ErrorTypes {
		/**
		 * 定位失败
		 */
		ERROR_LOCATION_ERROR
	}
	
	/**
	 * 定位结果监听器
	 */
	public static interface LocationResultListener {

		/**
		 * 定位成功处理
		 * @param locationInfo
		 */
		public void onLocationResult(LocationInfo locationInfo);
		
		/**
		 * 定位失败处理
		 * @param errorCode
		 */
		public void locationError(ErrorTypes errorCode);
		
	}
	
	/**
	 * 获取实例对象
	 * @return
	 */
	public static LocationManager getInstance() {
		if (sInstance == null) {
			sInstance = new LocationManager();
		}
		return sInstance;
	}
	
	private LocationManager() {
		//声明LocationClient类
        mLocationClient = new LocationClient(AppDroid.getInstance().getApplicationContext());
        mLocationClient.registerLocationListener(new MyBDLocationListener());
        LocationClientOption option = new LocationClientOption();
        //设置定位条件
        option.setCoorType("bd09ll"); 
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setIsNeedAddress(true);
        // Periodic scan every 1000*60*30 = 1,800,000 ms, that is 30 minutes, with a 10,000 ms (10
        // s) timeout.
        option.setScanSpan(1000 * 60 * 30);
        option.setTimeOut(10 * 1000);
        mLocationClient.setLocOption(option);
	}
	
	/**
	 * 启动定位服务
	 */
	public void startService() {
		mLocationClient.start();
	}
	
	/**
	 * 销毁停止定位服务
	 */
	public void stopService() {
		mLocationClient.stop();
	}
	
	/**
	 * 获取定位
	 */
	public void requestLocation(LocationResultListener listener) {
		resultListener = listener;
		if (!mLocationClient.isStarted()) {
			startService();
		}
		// Checked again after the start attempt, so a request is only sent to a client that
		// reports itself started.
		if (mLocationClient.isStarted()) {
			mLocationClient.requestLocation();
		}
	}
	
	/**
	 * 设置定位结果监听器
	 * @param listener
	 */
	public void setResultListener(LocationResultListener listener) {
		resultListener = listener;
	}
	
	/**
	 * 位置监听
	 */
	public class MyBDLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				// A null fix triggers another request, with no callback to the listener.
				mLocationClient.requestLocation();
				return ;
			}
			int errorCode = location.getLocType();
			//定位返回码为62、63或162~167时视为定位失败，通知监听器
			if (errorCode == 62 || errorCode == 63) {
				if (resultListener != null) {
					resultListener.locationError(ErrorTypes.ERROR_LOCATION_ERROR);
				}
				// This return keeps codes 62 and 63 out of the success branch below, since they
				// lie outside 162 to 167.
				return;
			}
			if (errorCode >= 162 && errorCode <= 167) {
				if (resultListener != null) {
					resultListener.locationError(ErrorTypes.ERROR_LOCATION_ERROR);
				}
			} else {
				// Any other code, such as 161, is treated as success.
				double latitude = location.getLatitude();
				double longitude = location.getLongitude();
				Logger.d(TAG, "定位成功 >>> latitude:" + latitude + "  longitude" + longitude);
				//定位成功，回调位置信息
				LocationInfo info = new LocationInfo();
				info.setLatitude(latitude);
				info.setLongitude(longitude);
				info.setAddressDesc(location.getAddrStr());
				if (resultListener != null) {
					resultListener.onLocationResult(info);
				}
			}
		}
	}
	
}

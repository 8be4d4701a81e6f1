/*
 * Static helpers used across the app: a persistent install id, query strings and form bodies, MD5
 * hashing, the app's own version, dp/px conversion and sampled bitmap decoding. They keep no state
 * of their own. The id lives in SPDBHelper, and version details are fetched from PackageManager on
 * each call.
 */
package com.selvivia.oa.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selvivia.oa.AppDroid;

import org.apache.http.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class APKUtil {

	/**
	 * A random id made on first use and kept under Constants.DEVICE_UUID_KEY, so it stays the
	 * same for the life of the installation.
	 */
	public static synchronized String getUUID() {
		String uuid = SPDBHelper.getInstance().getString(Constants.DEVICE_UUID_KEY, null);
		// Because the method is synchronized, the check and the store happen as one step, so two
		// threads cannot each store a different id.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			SPDBHelper.getInstance().putString(Constants.DEVICE_UUID_KEY, uuid);
		}
		return uuid;
	}

	/**
	 * Appends "&name=value" for each pair to a URL that already has its query ("?openagent").
	 * Values are not encoded here; callers encode them.
	 */
	public static String getParamString(String url, List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder(url);
		for (NameValuePair param : params) {
			// For example, "u?x" with a=1 and b=2 gives "u?x&a=1&b=2", and an empty list returns
			// the URL unchanged.
			sb.append('&').append(param.getName()).append('=').append(param.getValue());
		}
		return sb.toString();
	}

	/**
	 * The form-encoded body "name=value&name=value", names and values URL-encoded as UTF-8.
	 */
	public static String getParameters(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Only pairs after the first get a leading '&'. The order follows the map's
				// iteration order, and an empty map gives "".
				if (sb.length() > 0) {
					sb.append('&');
				}
				// For example, the pair name "a b" with value "1&2" becomes "a+b=1%262".
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this only satisfies the checked
			// exception.
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	public static boolean isChineseLanguage() {
		// Any region counts, so zh_CN and zh_TW both give true.
		return "zh".equals(Locale.getDefault().getLanguage());
	}

	/**
	 * The MD5 of the UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0 to 255, so %02x always writes two digits;
				// for example, byte -1 gives "ff" and byte 5 gives "05".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static PackageInfo getPackageInfo() {
		try {
			// The app's own package is always installed, so this exception is not expected; each
			// call queries PackageManager again.
			return AppDroid.getInstance().getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static String getVerName() {
		return getPackageInfo().versionName;
	}

	public static int getVerCode() {
		return getPackageInfo().versionCode;
	}

	public static String getPackageName() {
		return AppDroid.getInstance().getPackageName();
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before truncating rounds a positive result to the nearest pixel; for example,
		// 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		// The same rounding applies in reverse; for example, 5 px at density 1.5 gives 3.33 + 0.5,
		// truncated to 3.
		return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Decodes the image file scaled down by the largest power of two that keeps it at least
	 * reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only reads the size into outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		// For example, a 4000 by 3000 file requested at 1000 by 700 accepts 2 (2000 by 1500) and 4
		// (1000 by 750). It stops at 8 because 500 is under 1000, so the image is decoded at 4.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		// This returns null when the file cannot be decoded. Both sizes are then -1, so with
		// positive requests the sample size stays 1.
		return BitmapFactory.decodeFile(path, options);
	}
}

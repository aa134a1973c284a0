package com.jalroria.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class NNetworkUtils {
	private static final String TAG = NNetworkUtils.class.getSimpleName();

	/**
	 * Private and never called in this class; getConnectionInfo can return null, which the SSID
	 * check does not guard against.
	 */
	private boolean isWifiReady(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		if (wifiManager.isWifiEnabled() && wifiInfo.getSSID() != null) {
			NLog.d(TAG, "wifi is Enabled");
			NLog.d(TAG, "SSID : " + wifiInfo.getSSID());
			return true;
		} else {
			NLog.d(TAG, "wifi is disabled");
			NLog.d(TAG, "SSID : " + wifiInfo.getSSID());
			return false;
		}
	}

	/**
	 * GSM / CDMA / LTE 네트워크 중에 어떤 네트워크인지 알 수 있는 함수
	 * 
	 * @param context
	 *            Context
	 * @return int 네트워크 종류(GPRS, EDGE, UMTS, HSDPA, HSUPA, HSPA, LTE,
	 *         EVDO_0, EVDO_A, EVDO_B, IDEN, CDMA, EHRPD etc.)
	 */
	public static int getNetworkType(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
			return TelephonyManager.NETWORK_TYPE_UNKNOWN;
		else
			return tm.getNetworkType();
	}

	/**
	 * 비행기 모드 설정 여부 알 수 있는 함수
	 * 
	 * @param context
	 *            Context
	 * @return boolean true : 사용 false : 사용안함
	 */
	@SuppressWarnings("deprecation")
	public static boolean isAirplaneMode(Context context) {
		// Reads the global airplane-mode setting and treats a missing value as off (0).
		return (Settings.System
				.getInt(context.getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON, 0) == 1);
	}

	/**
	 * 3G 네트워크 사용가능 여부를 파악하는 함수 : 이동통신사 네트워크 데이터
	 * 
	 * @param context
	 *            Context
	 * @return boolean true : 사용 false : 사용안함
	 * */
	public static boolean isAvailableMobileNetwork(Context context) {
		// 서비스 시스템 가져오는 부분
		ConnectivityManager cman = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cman == null)
			return false;

		NetworkInfo cellNet = cman
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (cellNet != null && cellNet.isConnected()) {

			return true;

		} else if (isAvailableWibroNetwork(context)) {

			return true;

		} else {

			return false;
		}
	}

	/**
	 * 3G Network만 사용가능 여부를 파악하는 함수 : Wifi 네트워크는 제외하고 판단
	 * 
	 * @param context
	 *            Context
	 * @return boolean true : 사용 false : 사용안함
	 * */
	public static boolean isAvailableMobileOnlyNetwork(Context context) {
		// True only for cellular or WiMAX with Wi-Fi disconnected, so a device on both reports
		// false.
		if (isAvailableMobileNetwork(context) && !isAvailableWifiNetwork(context))
			return true;

		return false;
	}
	
	/**
	 * 사용가능한 Network 여부를 파악하는 함수 : Wifi and 이동통신사 네트워크 데이터
	 * 
	 * @param context
	 *            Context
	 * @return boolean true : 사용 false : 사용안함
	 * */
	
	public static boolean isAvailableNetwork(Context context) {
		
		// Mobile is checked first; Wi-Fi is only queried if no mobile link is found.
		if (isAvailableMobileNetwork(context) || isAvailableWifiNetwork(context))
			return true;

		return false;
	}
	

	/**
	 * WIBRO 네트워크 사용가능 여부를 파악하는 함수
	 * 
	 * @param context
	 *            Context
	 * @return boolean true : 사용 false : 사용안함
	 * */
	@SuppressWarnings("deprecation")
	public static boolean isAvailableWibroNetwork(Context context) {
		// 서비스 시스템 가져오는 부분
		ConnectivityManager cman = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cman == null)
			return false;
		try {
			NetworkInfo wibroNet = cman
					.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
			// getNetworkInfo returns null on devices without WiMAX; the resulting exception is
			// caught below and the method returns false.
			boolean isConnected = wibroNet.isConnected();

			if (isConnected == true) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			NLog.w(TAG, "Exception : ConnectivityManager.TYPE_WIMAX is not support.");
		}

		return false;
	}

	/**
	 * WIFI 네트워크 사용가능 여부를 파악하는 함수
	 * 
	 * @param context
	 *            Context
	 * @return boolean true : 사용 false : 사용안함
	 * */
	public static boolean isAvailableWifiNetwork(Context context) {
		// 서비스 시스템 가져오는 부분
		ConnectivityManager cman = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cman == null)
			return false;

		// Unlike the WiMAX check, a null result here is not caught and would throw.
		NetworkInfo wifiNet = cman
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isConnected = wifiNet.isConnected();
		return isConnected;
	}
}

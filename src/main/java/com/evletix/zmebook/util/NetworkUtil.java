package com.evletix.zmebook.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evletix.zmebook.app.MyApp;

public class NetworkUtil {
	/**
	 * Holds the result of the last isNetworkAvailable call and stays false until that method first
	 * runs.
	 */
	public static boolean networkAvailable = false;

	/**
	 * 检查网络有否正常连接
	 * 
	 * @param paramActivity
	 * @return
	 */
	public static boolean isNetworkAvailable(Context paramActivity) {
		ConnectivityManager localConnectivityManager = (ConnectivityManager) paramActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo localNetworkInfo = localConnectivityManager
				.getActiveNetworkInfo();
		if ((localNetworkInfo != null) && (localNetworkInfo.isAvailable()))
			networkAvailable = true;
		else
			networkAvailable = false;

		return networkAvailable;
	}

	/**
	 * 获取网络类型
	 * 
	 * @return
	 */
	public static String getNetworkType() {
		String s = "Unknown";
		PackageManager packagemanager = MyApp.getAppContext().getPackageManager();
		// 0 is PackageManager.PERMISSION_GRANTED. Without the network-state permission the
		// connectivity queries below cannot be made.
		if (packagemanager.checkPermission("android.permission.ACCESS_NETWORK_STATE", MyApp.getAppContext().getPackageName()) != 0)
			return "Unknown";
		ConnectivityManager connectivitymanager = (ConnectivityManager) MyApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivitymanager == null)
			return s;
		// Type 1 is ConnectivityManager.TYPE_WIFI and type 0 is TYPE_MOBILE. Wi-Fi wins when both
		// are connected, and any connected mobile network is reported as "GPRS" whatever its
		// subtype.
		if (connectivitymanager.getNetworkInfo(1) != null && connectivitymanager.getNetworkInfo(1).getState() == android.net.NetworkInfo.State.CONNECTED)
			s = "WIFI";
		else {
			NetworkInfo networkinfo = connectivitymanager.getNetworkInfo(0);
			if (networkinfo != null && networkinfo.getState() == android.net.NetworkInfo.State.CONNECTED) {
				networkinfo.getSubtype();
				s = "GPRS";
			}
		}
		return s;
	}

}

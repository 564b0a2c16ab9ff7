/*
 * Reports connectivity through the platform ConnectivityManager. isNetworkAvailable checks the
 * active network and caches the result in a public static field. getNetworkType uses the context
 * from MyApp.getAppContext() to label the connection "WIFI", "GPRS" or "Unknown".
 */
package com.evletix.zmebook.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evletix.zmebook.app.MyApp;

public class NetworkUtil {
	/**
	 * Holds only the result of the most recent isNetworkAvailable call, and stays false until that
	 * method first runs.
	 */
	public static boolean networkAvailable = false;

	/**
	 * 检查网络有否正常连接
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		// The passed context is used only to look up the connectivity service.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager
				.getActiveNetworkInfo();
		// Having no active network at all counts as unavailable, the same as a network that
		// reports itself unavailable.
		if ((networkInfo != null) && (networkInfo.isAvailable()))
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
		String networkType = "Unknown";
		PackageManager packageManager = MyApp.getAppContext().getPackageManager();
		// Without the network-state permission the connectivity queries below cannot be made.
		if (packageManager.checkPermission("android.permission.ACCESS_NETWORK_STATE", MyApp.getAppContext().getPackageName()) != PackageManager.PERMISSION_GRANTED)
			return "Unknown";
		ConnectivityManager connectivityManager = (ConnectivityManager) MyApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null)
			return networkType;
		// Wi-Fi wins when both are connected, and any connected mobile network is reported as
		// "GPRS" whatever its subtype.
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED)
			networkType = "WIFI";
		else {
			NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
				networkInfo.getSubtype();
				networkType = "GPRS";
			}
		}
		// The result is also "Unknown" when neither Wi-Fi nor mobile data is connected.
		return networkType;
	}

}

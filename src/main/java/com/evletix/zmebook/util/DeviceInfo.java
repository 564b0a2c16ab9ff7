/*
 * Gathers screen metrics, OS version, model and telephony identifiers once and caches them in a
 * lazily built singleton. The constructor reads everything through MyApp's application context, so
 * getInstance must not run before MyApp.onCreate.
 */
package com.evletix.zmebook.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.evletix.zmebook.app.MyApp;

/**
 * 设备信息类
 * 获取设备基本信息
 */
public class DeviceInfo {

    public int screenWidth;
    public int screenHeight;
    public float density;
    public float fontScale;
    public String simSerialNumber;
    public String subscriberId;
    public String deviceId;
    public String osVersion;
    public String model;

    private static DeviceInfo instance = null;

    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    private DeviceInfo() {
        screenWidth = ScreenUtil.getScreenWidth(MyApp.getAppContext());
        screenHeight = ScreenUtil.getScreenHeight(MyApp.getAppContext());

        density = ScreenUtil.getDensity(MyApp.getAppContext());
        fontScale = ScreenUtil.getFontScale(MyApp.getAppContext());

        osVersion = Build.VERSION.RELEASE;// android版本号
        model = Build.MODEL; // 手机型号
        TelephonyManager tm = (TelephonyManager) MyApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        // These TelephonyManager identifier calls need phone-state permission and throw
        // SecurityException without it.
        simSerialNumber = tm.getSimSerialNumber();
        subscriberId = tm.getSubscriberId();
        deviceId = tm.getDeviceId();
    }

}

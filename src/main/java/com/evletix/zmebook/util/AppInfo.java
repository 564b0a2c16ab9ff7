/*
 * Reads the app's version and market values once from manifest metadata through
 * AppUtils.getMetaData and exposes them through a singleton. The instance is built eagerly when
 * the class loads, so MyApp.getAppContext must already return a context by then.
 */
package com.evletix.zmebook.util;

import com.evletix.zmebook.app.MyApp;

/**
 * 读取app包信息,如版本信息
 */
public class AppInfo {
    public String versionName;
    public String versionCode;
    public String marketId;
    public String marketChannel;
    public String packageName;


    //记录当前类的log标签
    private static final String logTag = AppInfo.class.getSimpleName();

    //当前类的单例
    private static AppInfo instance = new AppInfo();

    private AppInfo() {
        versionName = AppUtils.getMetaData("APP_VERSION_NAME", false);
        versionCode = AppUtils.getMetaData("APP_VERSION_CODE", true);
        marketId = AppUtils.getMetaData("APP_MARKET_ID", false);
        marketChannel = AppUtils.getMetaData("APP_MARKET_CHANNEL", true);

        AppUtils.getMetaData("UMENG_APPKEY", false);
        AppUtils.getMetaData("UMENG_CHANNEL", true);

        // Read from the application context, so MyApp.onCreate must have run before AppInfo is
        // first touched.
        packageName = MyApp.getAppContext().getPackageName();
    }

    /**
     * 得到单例
     */
    public static AppInfo getInstance() {
        return instance;
    }

}

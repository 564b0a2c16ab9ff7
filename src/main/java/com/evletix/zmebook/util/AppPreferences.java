/*
 * Stores two app settings, a startup page URL and a first-launch flag, in the default
 * SharedPreferences of the context returned by MyApp.getAppContext(). One lazily created instance
 * serves all callers, and each setter opens a fresh Editor and commits synchronously, returning
 * whether the write succeeded.
 */
package com.evletix.zmebook.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.evletix.zmebook.app.MyApp;

public class AppPreferences {
	private static final String KEY_STARTUP_URL = "STARTUP_URL";
	private static final String KEY_FIRST_LAUNCH = "FIRST_LAUNCH";

	private static AppPreferences instance;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized AppPreferences getInstance() {
		if (instance == null) {
			instance = new AppPreferences();
		}
		return instance;
	}

	private Editor getEditor() {
		return getPreferences().edit();
	}

	private static SharedPreferences getPreferences() {
		Context ctx = MyApp.getAppContext();
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	/**
	 * 获取保存的启动页最新的地址
	 * 
	 * @return
	 */
	public String getStartupUrl() {
		// Returns an empty string when no URL has been saved yet.
		return getPreferences().getString(KEY_STARTUP_URL, "");
	}

	/**
	 * 设置启动页地址
	 * 
	 * @param url
	 * @return
	 */
	public boolean setStartupUrl(String url) {
		Editor editor = getEditor();
		editor.putString(KEY_STARTUP_URL, url);
		return editor.commit();
	}

	/**
	 * 获取用户是否第一次运行本程序
	 * 
	 * @return
	 */
	public boolean isFirstLaunch() {
		// Defaults to true, so a fresh install reads as a first launch until setFirstLaunch(false)
		// has been committed.
		return getPreferences().getBoolean(KEY_FIRST_LAUNCH, true);
	}

	/**
	 * 设置用户是否是第一次运行,true:是第一次运行,false:不是第一次运行
	 * 
	 * @param b
	 * @return
	 */
	public boolean setFirstLaunch(boolean b) {
		Editor editor = getEditor();
		editor.putBoolean(KEY_FIRST_LAUNCH, b);
		return editor.commit();
	}

}

/*
 * Substitutes a fallback when the input is null or empty, as judged by TextUtils.isEmpty;
 * whitespace-only input such as " " is returned unchanged.
 */
package com.evletix.zmebook.util;

import android.text.TextUtils;

public class StringUtil {
	private static final String TAG = StringUtil.class.getSimpleName();

	/**
	 * 字符串处理,如果字符串为空(null/"")，那么将其替换成相应的默认值，否则原样返回
	 * 
	 * @param source
	 * @param defaultStr
	 * @return
	 */
	public static String valueOrDefault(String source, String defaultStr) {
		return TextUtils.isEmpty(source) ? defaultStr : source;
	}

}

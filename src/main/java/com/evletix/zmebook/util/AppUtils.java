/*
 * Helpers for the app: reading application meta-data from the manifest, rounding a double to fixed
 * decimals as text, handing an APK file to the system installer, and AES encryption of byte arrays
 * under one fixed key. The meta-data and cipher methods log and return null instead of throwing.
 */
package com.evletix.zmebook.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.evletix.zmebook.app.MyApp;

import java.io.File;
import java.math.BigDecimal;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 应用工具类: 读取meta-data, 数字格式化, 安装apk, 用户信息加解密
 */
public class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();

    // 用户信息文件的AES密钥
    private static final SecretKeySpec KEY = new SecretKeySpec("zmebook.userinfo".getBytes(), "AES");

    /**
     * 读取manifest中application的meta-data
     *
     * @param key      名称
     * @param isNumber 值是否为数字
     * @return 文本形式的值, 没有时为null
     */
    public static String getMetaData(String key, boolean isNumber) {
        try {
            Context context = MyApp.getAppContext();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Bundle.getInt gives 0 for an absent key, so this check is what tells a missing key
            // (null) apart from a real 0.
            if (metaData == null || !metaData.containsKey(key)) {
                return null;
            }
            // A numeric manifest value is held in the Bundle as an int, which getString would not
            // return; with isNumber it is read by getInt and turned back into text, e.g. 100047
            // becomes "100047".
            return isNumber ? String.valueOf(metaData.getInt(key)) : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getMetaData " + key + ":" + e.getMessage());
            return null;
        }
    }

    /**
     * 保留指定位数的小数(四舍五入)
     */
    public static String formatDecimal(double value, int digits) {
        // Rounds the exact binary value of the double half up, and toPlainString keeps exponent
        // notation out, so formatDecimal(2, 2) gives "2.00".
        return new BigDecimal(value).setScale(digits, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * 安装apk
     */
    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static byte[] encrypt(byte[] data) {
        return crypt(Cipher.ENCRYPT_MODE, data);
    }

    /**
     * @return 解密后的数据, 数据为null或无法解密时为null
     */
    public static byte[] decrypt(byte[] data) {
        return crypt(Cipher.DECRYPT_MODE, data);
    }

    /**
     * PKCS5 padding rounds ciphertext up to the next 16-byte block, so 20 bytes encrypt to 32 and
     * 16 bytes also to 32; decrypt input whose length is not a multiple of 16 throws here and
     * comes back as null.
     */
    private static byte[] crypt(int mode, byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, "crypt error:" + e.getMessage());
            return null;
        }
    }
}

/*
 * Keeps one user record, with qq and pid, in memory and persists it as encrypted JSON in a file on
 * external storage. getInstance loads the record from StoragePaths.userInfoFile on first call and
 * falls back to an empty object when the file is missing or unreadable. saveToSDCard serializes
 * the record with Gson, encrypts it through AppUtils, replaces the file and makes the saved object
 * the shared instance.
 */
package com.evletix.zmebook.model;

import android.util.Log;

import com.google.gson.Gson;
import com.evletix.zmebook.util.AppUtils;
import com.evletix.zmebook.util.FileManager;
import com.evletix.zmebook.util.StoragePaths;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * 用于保存用户信息,登录信息等
 */
public class UserData {
    private final static String TAG=UserData.class.getSimpleName();
    private static UserData instance;
    public String qq;
    public String pid;

    private UserData() {
    }

    public static UserData getInstance() {
        if (instance == null) {
            // The first check tries the file; the second covers a null from getUserInfo, so
            // callers never receive null.
            instance = getUserInfo();
        }
        if (instance == null) {
            instance = new UserData();
        }
        return instance;
    }

    /**
     * 从sd卡中读取登录信息
     */
    private static UserData getUserInfo() {
        Log.e(TAG, "getUserInfo...start");
        UserData ud=null;
        File dir = new File(StoragePaths.userInfoDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String path = StoragePaths.userInfoFile;
        File f = new File(path);
        if (!f.exists()) {
            // When there is no file, only folders are created and null is returned, so getInstance
            // builds an empty record.
            f.getParentFile().mkdirs();
        }else{
            byte[] fileBytes=FileManager.readFileBytes(path);
            // A null result from decrypt leaves ud null. If the UTF-8 conversion throws, userinfo
            // stays empty and Gson returns null for empty input.
            byte[] decrypted = AppUtils.decrypt(fileBytes);
            String userinfo="";
            if(decrypted!=null){
                try {
                    userinfo= new String(decrypted,"UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    Log.e(TAG, "getUserInfo error UnsupportedEncodingException");
                    e1.printStackTrace();
                }
                Gson gs = new Gson();
                ud = gs.fromJson(userinfo, UserData.class);
            }
            if (ud != null) {
                Log.e(TAG,"getUserInfo end ud:"+ud.toString());
            }else{
                Log.e(TAG,"getUserInfo end ud null");
            }
        }
        return ud;
    }

    /**
     * 保存登录信息到本地
     */
    public synchronized static boolean saveToSDCard(UserData ud) {
        File dir = new File(StoragePaths.userInfoDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Gson gs = new Gson();
        String userinfo = gs.toJson(ud);
        Log.e(TAG, "saveToSDCard userinfo:"+userinfo);
        File f = new File(StoragePaths.userInfoFile);
        // The old file is deleted before the encrypted bytes are written.
        if (f.exists()) {
            f.delete();
        }
        // getBytes uses the platform default charset, which is UTF-8 on Android, so this matches
        // the UTF-8 decoding in getUserInfo.
        byte[] b=AppUtils.encrypt(userinfo.getBytes());
        FileManager.saveBytesToFile(b, b.length, StoragePaths.userInfoFile);
        Log.e(TAG, "登录信息保存成功!");
        // Later getInstance calls return this object without rereading the file.
        instance = ud;
        // The result of the write is not checked, so this returns true whenever no exception
        // escapes.
        return true;
    }

    /**
     * 保存登录信息到本地
     */
    public synchronized boolean saveToSDCard() {
        // Saves the shared instance, which need not be the object this is called on.
        return saveToSDCard(instance);
    }

    @Override
    public String toString() {
        return "UserData{" +
                "pid='" + pid + '\'' +
                "qq='" + qq + '\'' +
                '}';
    }
}

/*
 * Builds the app's file paths once, when the class loads, from the external storage root: an app
 * folder that holds the user-info folder and file, and an images folder with the startup image.
 * Folder paths end in a slash, so file names are appended directly.
 */
package com.evletix.zmebook.util;

import android.os.Environment;

public class StoragePaths {
    public static final String externalDir = Environment.getExternalStorageDirectory().getPath();

    public static final String appDir = externalDir + "/zmebook/";

    //登录信息
    public static final String userInfoDir=appDir+"userinfo/";
    public static final String userInfoFile=userInfoDir+"USERINFOH5.cfg";

    public static final String imagesDir = appDir + "images/";
    public static final String START_IMAGE_FILE = imagesDir + "startuph5.png";

}

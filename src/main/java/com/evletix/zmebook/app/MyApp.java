/*
 * Sets up process-wide services before any activity starts. onCreate stores the application
 * context in a static field, installs the crash handler, then registers with Umeng push. A
 * notification click with non-empty custom text opens WebviewToShowActivity and uses that text as
 * the page URL.
 */
package com.evletix.zmebook.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.evletix.zmebook.activity.webview.WebviewToShowActivity;
import com.evletix.zmebook.util.CrashHandler;

public class MyApp extends Application {
    private static final String tag = "GB" + MyApp.class.getSimpleName();
    private static Context appContext;

    @Override
    public void onCreate() {
        // Assigned before super.onCreate, the crash handler and push setup, so code reached from
        // those calls can already use getAppContext.
        appContext = this;
        super.onCreate();

        //注册异常处理
        CrashHandler.getInstance().init(this);
        registerPush();

    }


    /**
     * Returns null until onCreate has run; AppInfo and DeviceInfo read the context through this.
     */
    public static Context getAppContext() {
        return appContext;
    }

    private void registerPush() {
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.register(new IUmengRegisterCallback() {

            @Override
            public void onSuccess(String deviceToken) {
                //注册成功会返回device token
                Log.i(tag, "gbdt=" + deviceToken);
            }

            @Override
            public void onFailure(String s, String s1) {
                Log.e(tag, "s=" + s + " s1=" + s1);

            }
        });


        mPushAgent.setNotificationClickHandler(clickHandler);

    }


    /**
     * Created as a field initializer, so it already exists when registerPush reads it during
     * onCreate.
     */
    UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler() {
        @Override
        public void dealWithCustomAction(Context context, UMessage uMessage) {
            Log.i(tag, uMessage.custom);
            if (TextUtils.isEmpty(uMessage.custom)) {
                Log.e(tag, "push msg is empty");
                return;
            }

            // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called on the
            // Application, not on an Activity.
            Intent intent = new Intent(appContext, WebviewToShowActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("showurl", uMessage.custom);
            // Every page opened from a push gets this same fixed parameter string.
            bundle.putString("urlparam", "channel=100047");
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };
}

// Stand-in for the Umeng push SDK (not the vendor's code): what the app does when a notification is clicked.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
    public void dealWithCustomAction(Context context, UMessage msg) {
    }
}

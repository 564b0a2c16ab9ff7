// Stand-in for the WeChat SDK (sign-in and share; not the vendor's code).
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI(context.getApplicationContext(), appId);
    }
}

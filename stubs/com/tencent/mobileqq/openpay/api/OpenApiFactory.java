// Stand-in for Tencent's QQ wallet SDK (billing; not the vendor's code).
package com.tencent.mobileqq.openpay.api;

import android.content.Context;

public class OpenApiFactory {
    public static IOpenApi getInstance(Context context, String appId) {
        return new IOpenApi(context.getApplicationContext());
    }
}

// Stand-in for Tencent's QQ wallet SDK (billing; not the vendor's code). The wallet is there and always
// answers unpaid: it returns to the app through the api's callbackScheme with a not-paid answer.
package com.tencent.mobileqq.openpay.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

public class IOpenApi {
    private final Context context;

    IOpenApi(Context context) {
        this.context = context;
    }

    public boolean isMobileQQSupportApi(String api) {
        return "pay".equals(api);
    }

    public boolean execApi(PayApi api) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(api.callbackScheme + "://pay"));
        intent.putExtra("serialNumber", api.serialNumber);
        intent.putExtra("retCode", -1);
        intent.putExtra("retMsg", "not paid");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    public boolean handleIntent(Intent intent, IOpenApiListener listener) {
        if (intent == null || !intent.hasExtra("retCode")) {
            listener.onOpenResponse(null);
            return false;
        }
        PayResponse response = new PayResponse();
        response.apiName = "pay";
        response.serialNumber = intent.getStringExtra("serialNumber");
        response.retCode = intent.getIntExtra("retCode", -1);
        response.retMsg = intent.getStringExtra("retMsg");
        listener.onOpenResponse(response);
        return true;
    }
}

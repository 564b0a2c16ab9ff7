// Stand-in for the payment SDK's WeChat charge (billing; not the vendor's code): always answers unpaid (-1).
package com.evletix.sdk.wxin;

import android.content.Context;

import com.evletix.sdk.OrderInfo;
import com.evletix.sdk.PaymentInfo;
import com.evletix.sdk.SDKCallbackListener;

public class WXinCharge {
    public static WXinCharge getInst(Context context) {
        return new WXinCharge();
    }

    public void wxinpay(PaymentInfo info, SDKCallbackListener<OrderInfo> listener) {
        listener.callback(-1, new OrderInfo(info));
    }
}

// Stand-in for the payment SDK's Alipay charge (billing; not the vendor's code): always answers unpaid (-1).
package com.evletix.sdk.new_alipay;

import android.content.Context;

import com.evletix.sdk.OrderInfo;
import com.evletix.sdk.PaymentInfo;
import com.evletix.sdk.SDKCallbackListener;

public class AlipayNewCharge {
    public static AlipayNewCharge getInst(Context context) {
        return new AlipayNewCharge();
    }

    public void alipay(PaymentInfo info, SDKCallbackListener<OrderInfo> listener) {
        listener.callback(-1, new OrderInfo(info));
    }
}

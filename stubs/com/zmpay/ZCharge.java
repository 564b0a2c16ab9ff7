// Stand-in for the charge SDK (billing; not the vendor's code): initialises without a payment server.
package com.zmpay;

import android.content.Context;

import com.zmchargepre.InitListener;

public class ZCharge {
    private static final ZCharge instance = new ZCharge();
    private InitListener initListener;

    public static ZCharge getInstance(Context context) {
        return instance;
    }

    public void setInitCallback(InitListener listener) {
        initListener = listener;
    }

    public void init() {
        if (initListener != null) {
            initListener.onInitResult(0, "init");
        }
    }
}

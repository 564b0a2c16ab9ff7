// Stand-in for the payment SDK (billing; not the vendor's code): initialises without a payment server.
package com.evletix.sdk;

import android.content.Context;

public class EvletixSDK {
    private static final EvletixSDK sdk = new EvletixSDK();

    public static EvletixSDK defaultSDK() {
        return sdk;
    }

    public void initSDK(Context context, boolean debug, Object config, SDKCallbackListener<String> listener)
            throws CallbackListenerNullException {
        if (listener == null) {
            throw new CallbackListenerNullException();
        }
        listener.callback(0, "init");
    }
}

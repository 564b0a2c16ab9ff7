// Stand-in for the payment SDK (not the vendor's code): Base64, handed on to the platform's.
package com.evletix.sdk.new_alipay;

public class Base64 {
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}

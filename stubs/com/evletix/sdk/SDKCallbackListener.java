// Stand-in for the payment SDK (not the vendor's code): the SDK's answer.
package com.evletix.sdk;

public interface SDKCallbackListener<T> {
    void callback(int resultCode, T object);
}

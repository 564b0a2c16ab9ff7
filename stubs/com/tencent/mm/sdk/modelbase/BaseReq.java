// Stand-in for the WeChat SDK (not the vendor's code): a request between the app and WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}

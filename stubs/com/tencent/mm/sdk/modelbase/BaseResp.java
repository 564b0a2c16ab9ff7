// Stand-in for the WeChat SDK (not the vendor's code): WeChat's answer to a request.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_AUTH_DENIED = -4;
    }
}

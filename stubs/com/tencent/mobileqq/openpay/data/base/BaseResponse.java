// Stand-in for Tencent's QQ wallet SDK (not the vendor's code): an answer from the wallet.
package com.tencent.mobileqq.openpay.data.base;

public class BaseResponse {
    public String apiName;
    public int retCode;
    public String retMsg;

    public boolean isSuccess() {
        return retCode == 0;
    }
}

// Stand-in for Tencent's QQ wallet SDK (not the vendor's code): the wallet's answer to a payment.
package com.tencent.mobileqq.openpay.data.pay;

import com.tencent.mobileqq.openpay.data.base.BaseResponse;

public class PayResponse extends BaseResponse {
    public String serialNumber;
    public String transactionId;
    public String payTime;
    public String callbackUrl;
    public String totalFee;
    public String spData;

    public boolean isPayByWeChat() {
        return false;
    }
}

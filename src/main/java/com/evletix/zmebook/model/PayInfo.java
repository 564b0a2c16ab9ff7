/*
 * Carries one payment request from the web bridge to the payment code. Alipay and WeChat requests
 * fill the four string fields. QQ requests leave those fields unset and put the raw order object
 * in qqOrderInfo.
 */
package com.evletix.zmebook.model;

import org.json.JSONObject;

public class PayInfo {
    public String payName;
    public String fee;
    public String feeid;
    public String expand;

    /**
     * 1.支付宝
     * 2.微信
     * 3.QQ钱包
     */
    public int payMethod;

    public static final int PAYMETHOD_QQ = 3;


    /**
     * Only filled for method 3, and toString leaves it out.
     */
    public JSONObject qqOrderInfo;

    @Override
    public String toString() {
        return "PayInfo{" +
                "payMethod='" + payMethod + '\'' +
                ", payName='" + payName + '\'' +
                ", fee='" + fee + '\'' +
                ", feeid='" + feeid + '\'' +
                ", expand='" + expand + '\'' +
                '}';
    }
}

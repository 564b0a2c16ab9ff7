// Stand-in for the payment SDK (not the vendor's code): what is to be paid.
package com.evletix.sdk;

public class PaymentInfo {
    private String appid;
    private String amount;
    private String payTip;
    private String channel;
    private String expand;

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setPayTip(String payTip) {
        this.payTip = payTip;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setExpand(String expand) {
        this.expand = expand;
    }
}

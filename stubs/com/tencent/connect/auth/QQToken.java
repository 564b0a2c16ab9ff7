// Stand-in for Tencent's QQ connect SDK (not the vendor's code): the signed-in QQ user.
package com.tencent.connect.auth;

public class QQToken {
    public final String appId;
    public String openId;
    public String accessToken;

    public QQToken(String appId) {
        this.appId = appId;
    }
}

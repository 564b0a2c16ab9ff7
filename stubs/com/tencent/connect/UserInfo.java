// Stand-in for Tencent's QQ connect SDK (sign-in; not the vendor's code): answers the profile of the
// signed-in openid without a QQ server.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (token.openId == null || token.accessToken == null) {
            listener.onError(new UiError(100030, "not signed in", null));
            return;
        }
        try {
            JSONObject profile = new JSONObject();
            profile.put("ret", 0);
            profile.put("nickname", "QQ" + token.openId.substring(Math.max(0, token.openId.length() - 6)));
            profile.put("gender", "男");
            profile.put("figureurl", "");
            listener.onComplete(profile);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), null));
        }
    }
}

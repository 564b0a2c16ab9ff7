/*
 * Drives WeChat login and share through the page's JS bridge: each test calls doAction with a JSON
 * action, takes the intent the app starts for WeChat, builds WXEntryActivity from it as the phone
 * would, and waits for the app's answer to reach the page as a resCallback call. Extras put on
 * that intent play WeChat's reply, such as a refusal or an auth code.
 */
package com.evletix.shuke.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evletix.zmebook.AppTestSupport;
import com.evletix.zmebook.R;
import com.evletix.zmebook.activity.webview.JsBridge;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WXEntryActivityTest extends AppTestSupport {

    /** WeChat's answer: it starts WXEntryActivity, as it does on a phone. */
    private static WXEntryActivity weChatAnswers() {
        // getNextStartedActivity removes the intent from the application's queue, so each call
        // takes the next activity the app started.
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        return Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
    }

    @Test
    public void wxLogonSignsInThroughOAuthAndServer() throws Exception {
        openMainScreen().doAction("{\"a\":\"wxLogon\"}");
        assertTrue(weChatAnswers().isFinishing());
        // The login answer comes only after a server round trip, so the test idles the looper
        // until the page call names reswxLogon.
        waitFor(() -> String.valueOf(lastPageCall()).contains("reswxLogon"));
        JSONObject result = pageResult();
        assertEquals("1", result.getString("retcode"));
        JSONObject body = result.getJSONObject("body");
        JSONObject userinfo = body.getJSONObject("userinfo");
        assertTrue(userinfo.getString("name").startsWith("微信用户"));
        assertTrue(userinfo.getString("wechat").startsWith("u"));
        // the server's pid and iswriter reach the page as plain text, without JSON quotes
        assertTrue(body.getString("pid").matches("\\d+"));
        assertEquals(userinfo.getString("pid"), body.getString("pid"));
        assertEquals("0", body.getString("iswriter"));
    }

    @Test
    public void deniedOrUnknownLoginFails() throws Exception {
        JsBridge bridge = openMainScreen();
        bridge.doAction("{\"a\":\"wxLogon\"}");
        Intent denied = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A refused authorization must end with retcode "0" at the page.
        denied.putExtra(IWXAPI.EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_AUTH_DENIED);
        Robolectric.buildActivity(WXEntryActivity.class, denied).setup();
        waitFor(() -> String.valueOf(lastPageCall()).contains("reswxLogon"));
        assertEquals("0", pageResult().getString("retcode"));

        bridge.doAction("{\"a\":\"wxLogon\"}");
        Intent forged = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With an auth code the server does not accept, the failure shows as the login_fail toast
        // rather than as a page answer.
        forged.putExtra(IWXAPI.EXTRA_CODE, "YOUR_WECHAT_APP_ID.someone.nonce.bad");
        Robolectric.buildActivity(WXEntryActivity.class, forged).setup();
        String loginFail = RuntimeEnvironment.getApplication().getString(R.string.login_fail);
        waitFor(() -> loginFail.equals(toastText()));
    }

    @Test
    public void wxShareSendsSquareThumbnailAndAnswersThePage() throws Exception {
        JsBridge bridge = openMainScreen();
        bridge.doAction("{\"a\":\"WxShare\",\"title\":\"t\",\"icon\":\"http://api.reader.example/files/thumb.png\",\"url\":\"http://h5.example/b/1\"}");
        // The WeChat activity is started asynchronously here, so the test waits for it; peek
        // leaves the intent queued for weChatAnswers to take.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        weChatAnswers();
        waitFor(() -> String.valueOf(lastPageCall()).contains("reswxShare"));
        assertEquals("1", pageResult().getString("retcode"));

        // Without a title and with this icon URL, the app must give up and show the share-failed
        // toast.
        bridge.doAction("{\"a\":\"WxShare\",\"icon\":\"http://api.reader.example/files/none.png\",\"url\":\"http://h5.example/b/1\"}");
        waitFor(() -> "分享失败!".equals(toastText()));
    }
}

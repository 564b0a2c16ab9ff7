/*
 * Drives QQ sign-in and QQ wallet payment through the main web-view screen's JsBridge, over
 * stubbed Tencent SDKs, and checks the JSON results handed back to the page. Sign-in feeds a QQ
 * answer back to the login request and expects the openid stored in UserData and a server sign-in
 * result; payment expects the order to reach the wallet, the wallet's answer to return through
 * QQPayCallbackActivity, and incomplete orders to be refused.
 */
package com.evletix.zmebook.util.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evletix.zmebook.AppTestSupport;
import com.evletix.zmebook.activity.webview.JsBridge;
import com.evletix.zmebook.activity.webview.WebviewToShowActivity;
import com.evletix.zmebook.model.UserData;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class QQHelperTest extends AppTestSupport {
    /**
     * Every field that PayApi.checkParams tests is non-empty here and timeStamp is positive;
     * pubAcc and pubAccHint, which it doesn't test, are left empty.
     */
    private static final String ORDER = "{\"tokenId\":\"T1\",\"serialNumber\":\"S1\",\"pubAcc\":\"\",\"pubAccHint\":\"\","
            + "\"nonce\":\"N1\",\"timeStamp\":\"1700000000\",\"bargainorId\":\"B1\",\"sig\":\"SIG\",\"sigType\":\"HMAC-SHA1\"}";

    /**
     * quote escapes the order so it travels as one JSON string inside the action object.
     */
    private static void qqPay(JsBridge bridge, String orderinfo) {
        bridge.doAction("{\"a\":\"wapQQPay\",\"orderinfo\":" + JSONObject.quote(orderinfo) + "}");
    }

    @Test
    public void qqLogonKeepsOpenIdAndSignsInOnServer() throws Exception {
        openMainScreen().doAction("{\"a\":\"qqLogon\"}");
        WebviewToShowActivity main = (WebviewToShowActivity) WebviewToShowActivity.webView.getContext();
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(11101, login.requestCode);

        // the QQ app answers with the login result
        Intent answer = new Intent().putExtra(Tencent.KEY_RESPONSE,
                "{\"ret\":0,\"openid\":\"A1B2C3D4E5F6\",\"access_token\":\"TOKEN\",\"expires_in\":\"7776000\"}");
        // receiveResult matches the intent to request code 11101 and calls the activity's
        // onActivityResult, as the QQ app would.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, answer);
        assertEquals("A1B2C3D4E5F6", UserData.getInstance().qq);
        waitFor(() -> String.valueOf(lastPageCall()).contains("resqqLogon"));
        JSONObject result = pageResult();
        assertEquals("1", result.getString("retcode"));
        JSONObject body = result.getJSONObject("body");
        assertTrue(body.getJSONObject("userinfo").toString().contains("A1B2C3D4E5F6"));
        // the server's pid and iswriter reach the page as plain text, without JSON quotes
        assertTrue(body.getString("pid").matches("\\d+"));
        assertEquals(body.getJSONObject("userinfo").getString("pid"), body.getString("pid"));
        assertEquals("0", body.getString("iswriter"));
    }

    @Test
    public void qqPayGoesToWalletAndItsAnswerReachesThePage() throws Exception {
        qqPay(openMainScreen(), ORDER);
        // The stubbed wallet starts its answer from the application context, so the started intent
        // is looked for on the application.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent wallet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QQPayCallbackActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(wallet, 0).activityInfo.name);
        QQPayCallbackActivity callback = Robolectric.buildActivity(QQPayCallbackActivity.class, wallet).setup().get();
        // The callback screen finishes once it has passed the answer on; the stub wallet answers
        // retCode -1, so the page gets retcode 0.
        assertTrue(callback.isFinishing());
        waitFor(() -> String.valueOf(lastPageCall()).contains("reswapQQPay"));
        assertEquals("0", pageResult().getString("retcode"));

        // a paid answer from the wallet
        Robolectric.buildActivity(QQPayCallbackActivity.class, new Intent(wallet).putExtra("retCode", 0)).setup();
        // retCode 0 makes isSuccess true, so the page now gets retcode 1.
        waitFor(() -> "1".equals(pageResult().optString("retcode")));
        // no answer at all
        Robolectric.buildActivity(QQPayCallbackActivity.class, new Intent()).setup();
        // An intent without retCode gives the listener a null response, which reaches the page as
        // retcode 0.
        waitFor(() -> "0".equals(pageResult().optString("retcode")));
    }

    @Test
    public void qqPayStopsWithoutTokenIdOrWithIncompleteOrder() throws Exception {
        JsBridge bridge = openMainScreen();
        qqPay(bridge, "{\"serialNumber\":\"S1\"}");
        waitFor(() -> lastPageCall().contains("reswapQQPay"));
        // An order without tokenId is refused first, with the same text shown in a toast and sent
        // to the page.
        assertEquals("支付失败 tokenid缺少", pageResult().getString("msg"));
        assertEquals("支付失败 tokenid缺少", ShadowToast.getTextOfLatestToast());

        qqPay(bridge, "{\"tokenId\":\"T1\"}");
        waitFor(() -> "支付失败 参数异常".equals(pageResult().optString("msg")));
        // Neither refused order started the wallet.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

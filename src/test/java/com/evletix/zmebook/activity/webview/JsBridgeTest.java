/*
 * Calls the main screen's JS bridge directly: device info read from the telephony service, unknown
 * or unparsable actions logged under the JsBridge tag, and both payment actions answering the page
 * through resCallback.
 */
package com.evletix.zmebook.activity.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.evletix.zmebook.AppTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class JsBridgeTest extends AppTestSupport {

    @Test
    public void getDeviceInfoGivesImsiImeiAndQqPaySupport() throws Exception {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Robolectric's telephony values; reading them needs READ_PHONE_STATE, which installApp
        // grants.
        shadowOf(telephony).setSubscriberId("460001234567890");
        shadowOf(telephony).setDeviceId("864000000000001");
        JSONObject info = new JSONObject(openMainScreen().getDeviceInfo());
        assertEquals("460001234567890", info.getString("imsi"));
        assertEquals("864000000000001", info.getString("imei"));
        assertEquals("1", info.getString("issupportqqpay"));
    }

    @Test
    public void unknownActionAndBadJsonAreLogged() {
        JsBridge bridge = openMainScreen();
        // Neither call throws; both only leave log lines.
        bridge.doAction("{\"a\":\"fly\"}");
        bridge.doAction("not json");
        String logged = ShadowLog.getLogsForTag("JsBridge").toString();
        assertTrue(logged, logged.contains("未知的action"));
        assertTrue(logged, logged.contains("解析错误"));
    }

    @Test
    public void aliPayAndWxPayAnswerThePage() throws Exception {
        JsBridge bridge = openMainScreen();
        for (String action : new String[] {"wapAliPay", "wapWxPay"}) {
            // Replaces the last loaded URL so the wait sees this action's answer, not the previous
            // one's.
            WebviewToShowActivity.webView.loadUrl("about:blank");
            // orderinfo holds JSON inside a string, so its quotes are escaped twice.
            bridge.doAction("{\"a\":\"" + action + "\",\"orderinfo\":\"{\\\"payName\\\":\\\"VIP\\\",\\\"fee\\\":\\\"600\\\",\\\"feeid\\\":\\\"f1\\\"}\"}");
            waitFor(() -> lastPageCall().startsWith("javascript:resCallback("));
            assertTrue(lastPageCall(), pageResult().has("retcode"));
        }
    }
}

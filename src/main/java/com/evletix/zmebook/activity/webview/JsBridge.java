/*
 * Receives calls from a web page's JavaScript through a WebView and turns them into app actions.
 * doAction parses a JSON string, reads its "a" field, and sends login, payment and share requests
 * either to QQHelper or to the JsBridgeListener set with setCallback. getDeviceInfo returns
 * whatever string the listener provides. setCallback must run before the page calls either method,
 * because both use the listener without a null check. Parse errors are logged and swallowed, so
 * the page gets no failure signal.
 */
package com.evletix.zmebook.activity.webview;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.evletix.zmebook.model.PayInfo;
import com.evletix.zmebook.util.qq.QQHelper;

import org.json.JSONObject;

/**
 * javaScript接口，供webview调用
 * √doAction(String str)          执行某动作，参数JSON串
 * √getDeviceInfo()               获取设备信息
 */
public class JsBridge {
    private static final String tag = JsBridge.class.getSimpleName();
    /**
     * Static, so every constructor call overwrites it and the most recently created JsBridge
     * decides its value for all instances.
     */
    public static String url;
    private Context context;

    public JsBridge(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    private JsBridgeListener callback;

    public void setCallback(JsBridgeListener callback) {
        this.callback = callback;
    }

    /**
     * Implemented by the hosting screen; each method receives one decoded action from doAction.
     */
    public interface JsBridgeListener {
        public void onWxLogon();

        public void onPay(PayInfo payItem);

        public void onShare(boolean isCircle, String title, String subtitle, String icon, String url);

        public String provideDeviceInfo();
    }

    /**
     * 执行某动作
     *
     * @param jsonAction json串，包含a字段(分享、登录、支付等)
     */
    @JavascriptInterface
    public void doAction(String jsonAction) {
        Log.e(tag, "doAction..." + jsonAction);
        try {
            JSONObject json = new JSONObject(jsonAction);
            // A missing "a" becomes the empty string, which matches no branch and ends at the
            // unknown-action log.
            String a = json.has("a") ? json.getString("a") : "";
            if ("wxLogon".equals(a)) {
                callback.onWxLogon();
            } else if ("qqLogon".equals(a)) {
                Toast.makeText(context, "正在打开QQ...", Toast.LENGTH_LONG).show();
                QQHelper.loginQQ(context);
            } else if ("wapWxPay".equals(a) || "wapAliPay".equals(a)) {
                PayInfo payItem = new PayInfo();
                // "wapWxPay" maps to 2 and "wapAliPay" maps to 1, which are the codes listed on
                // PayInfo.payMethod.
                payItem.payMethod = "wapWxPay".equals(a) ? 2 : 1;
                if (json.has("orderinfo")) {
                    // orderinfo is a JSON string nested inside the outer JSON, so it is parsed a
                    // second time. Absent keys become empty strings. Without orderinfo, onPay
                    // still receives a PayInfo with only payMethod set.
                    String orderinfo = json.getString("orderinfo");
                    JSONObject jo = new JSONObject(orderinfo);
                    payItem.payName = jo.has("payName") ? jo.getString("payName") : "";
                    payItem.fee = jo.has("fee") ? jo.getString("fee") : "";
                    payItem.feeid = jo.has("feeid") ? jo.getString("feeid") : "";
                    payItem.expand = jo.has("expand") ? jo.getString("expand") : "";
                }
                callback.onPay(payItem);
            } else if ("WxShare".equals(a)) {
                String title = json.has("title") ? json.getString("title") : "书客小说";
                String subTitle = json.has("subtitle") ? json.getString("subtitle") : "书客小说";
                String icon = json.has("icon") ? json.getString("icon") : "";
                String url = json.has("url") ? json.getString("url") : "";
                // isCircle is compared as the string "1"; any other value, including a missing
                // key, shares to a single friend.
                String isCircle = json.has("isCircle") ? json.getString("isCircle") : "0";//0.发给朋友1.发给朋友圈
                Log.d(tag, "shareinfo title=" + title + " subtitle=" + subTitle + " icon=" + icon + " url=" + url + " iscircle=" + isCircle);
                callback.onShare("1".equals(isCircle), title, subTitle, icon, url);
            } else if ("wapQQPay".equals(a)) {
                PayInfo payItem = new PayInfo();
                payItem.payMethod = PayInfo.PAYMETHOD_QQ;


                if (json.has("orderinfo")) {
                    String orderinfo = json.getString("orderinfo");
                    JSONObject jo = new JSONObject(orderinfo);
                    // For QQ the whole nested order object is passed on as is, instead of being
                    // split into the string fields.
                    payItem.qqOrderInfo = jo;

                }
                callback.onPay(payItem);
            } else {
                Log.e(tag, "未知的action");
            }
        } catch (Exception e) {
            Log.e(tag, "解析错误 doAction parseJson Exception:" + e.getMessage());
        }
    }

    /**
     * 获取手机信息，由回调提供
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        Log.e(tag, "getDeviceInfo...");
        // JavascriptInterface methods run on the WebView's binding thread, so provideDeviceInfo is
        // called off the main thread.
        return callback.provideDeviceInfo();
    }

}

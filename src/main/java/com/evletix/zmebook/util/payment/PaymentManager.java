/*
 * Wraps two payment SDKs behind a lazily created shared instance that keeps, in a static field,
 * the Context given on the first getInstance call. init registers a result logger with ZCharge and
 * starts it, then initialises EvletixSDK with a second logging callback. pay does not call init
 * itself. pay fills a PaymentInfo from the caller's price, tip and order text and hands it to the
 * Alipay or WeChat charge class chosen by payType, passing the caller's listener through to
 * receive the result.
 */
package com.evletix.zmebook.util.payment;

import android.content.Context;
import android.util.Log;

import com.evletix.sdk.CallbackListenerNullException;
import com.evletix.sdk.OrderInfo;
import com.evletix.sdk.PaymentInfo;
import com.evletix.sdk.SDKCallbackListener;
import com.evletix.sdk.EvletixSDK;
import com.evletix.sdk.new_alipay.AlipayNewCharge;
import com.evletix.sdk.new_alipay.Base64;
import com.evletix.sdk.wxin.WXinCharge;
import com.zmchargepre.InitListener;
import com.zmpay.ZCharge;
import com.evletix.zmebook.util.AppInfo;

/**
 * Single shared instance that initialises the ZCharge and EvletixSDK SDKs and starts Alipay or
 * WeChat charges.
 */
public class PaymentManager {
    /**
     * Set only by the constructor, so it holds the Context from the first getInstance call;
     * contexts passed on later calls are ignored here.
     */
    private static Context context;
    private static final String TAG = PaymentManager.class.getSimpleName();

    // 渠道号前缀
    private final String channelPrefix = "umz2x0";
    private final String appId = "YOUR_APP_ID";
    /**
     * Evaluated when the single instance is constructed, so AppInfo must already hold its marketId
     * by then.
     */
    private final String channel = channelPrefix + AppInfo.getInstance().marketId;

    private static PaymentManager instance;

    /**
     * Not synchronized: two threads calling this at once on first use can each build an instance.
     */
    public static PaymentManager getInstance(Context context) {
        if (instance == null) {
            instance = new PaymentManager(context);
        }
        return instance;
    }

    private PaymentManager(Context context) {
        PaymentManager.context = context;
    }

    /**
     * 初始化
     */
    public void init() {
        try {
            // The callback is registered before init() so the init result has a listener to report
            // to.
            ZCharge.getInstance(context).setInitCallback(
                    new InitListener() {

                        @Override
                        public void onInitResult(int retcode, String result) {
                            Log.e(TAG, "retcode_:" + retcode + "  result_:"
                                    + result);
                        }
                    });
            ZCharge.getInstance(context).init();

            EvletixSDK.defaultSDK().initSDK(context, false, null,
                    new SDKCallbackListener() {

                        @Override
                        public void callback(int retcode, Object result) {
                            // The result is cast to String, so a non-String result throws
                            // ClassCastException inside this callback.
                            logResult(retcode, (String) result);
                        }

                        private void logResult(int retcode, String result) {
                            Log.e(TAG, "retcode1_:" + retcode + "  result1_:"
                                    + result);
                        }
                    });

        } catch (CallbackListenerNullException e) {
            e.printStackTrace();
        }

    }

    /**
     * payType 1 starts Alipay and 2 starts WeChat; any other value builds the PaymentInfo but
     * starts nothing, and the listener is never called.
     */
    public void pay(Context context, int payType, String price, String payTip,
                    String orderInfo, SDKCallbackListener<OrderInfo> listener) {
        PaymentInfo info = new PaymentInfo();
        info.setAppid(appId);// 必须填
        info.setAmount(price);
        info.setPayTip(payTip);
        info.setChannel("umz2x0zmskyd");
        // The order info travels Base64-encoded in the expand field. getBytes() uses the platform
        // default charset, and orderInfo must not be null.
        info.setExpand(Base64.encode(orderInfo.getBytes()));
        if (1 == payType) {
            AlipayNewCharge.getInst(context).alipay(info, listener);
        } else if (2 == payType) {
            WXinCharge.getInst(context).wxinpay(info, listener);
        }

    }

}

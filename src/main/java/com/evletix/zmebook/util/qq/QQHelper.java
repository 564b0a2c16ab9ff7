/*
 * Holds lazily created, shared QQ SDK objects built with the same app id: an IOpenApi for payment
 * and a Tencent instance for login and profile lookups. loginQQ records loginState, which
 * QQLoginListener reads when the login completes, and starts the login with that listener.
 * payWithQQ copies fields from PayInfo.qqOrderInfo into a PayApi, checks it and sends it through
 * openApi. Each early failure shows a toast and reports retcode "0" to the web page through
 * sendResultToWeb, which QQPayCallbackActivity also uses to report the final outcome.
 */
package com.evletix.zmebook.util.qq;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.tencent.connect.UserInfo;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.tencent.tauth.Tencent;
import com.evletix.zmebook.activity.webview.WebviewToShowActivity;
import com.evletix.zmebook.model.PayInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class QQHelper {
	private static final String TAG = "GB" + QQHelper.class.getSimpleName();
	private static IOpenApi openApi;// QQ支付
	private static Tencent tencent;// QQ作其他操作

	/**
	 * Built on the first call only; contexts passed later are not used.
	 */
	public static IOpenApi getOpenApi(Context context) {
		if (openApi == null) {
			openApi = OpenApiFactory.getInstance(context, APP_ID);
			Log.d(TAG, "openAPI=" + openApi);
		}
		return openApi;
	}

	public static Tencent getTencent(Context context) {
		if (tencent == null) {
			tencent = Tencent.createInstance(APP_ID, context);
		}
		return tencent;
	}

	/******** 跳转QQ登录 **************************************************************************************************************/
	private static final String APP_ID = "YOUR_QQ_APP_ID";
	public static final int CURRENTSTATE_LOGIN = 2;
	public static final int CURRENTSTATE_ADDTO_QZONE = 3;
	/**
	 * Starts at 0 and is set to CURRENTSTATE_LOGIN by loginQQ; nothing in this class resets it.
	 */
	public static int loginState = 0;

	public static void loginQQ(Context context) {
		loginState = CURRENTSTATE_LOGIN;
		String scope = "all";
		// The context is cast to Activity, so a non-Activity context throws ClassCastException.
		getTencent(context).login((Activity) context, scope,
				QQLoginListener.getInstance(context));
	}

	/******** QQ登录后获取用户信息 **************************************************************************************************************/

	public static void fetchUserInfo(Context context) {
		Tencent qqTencent = getTencent(context);
		// Uses the token that QQLoginListener stores on the shared Tencent instance, so this only
		// works after a successful login.
		UserInfo info = new UserInfo(context, qqTencent.getQQToken());
		info.getUserInfo(QQUserInfoListener.getInstance(context));
	}

	/**
	 * Produces, for example, {"retcode":"0","msg":"...","a":"wapQQPay","callback":"reswapQQPay"}
	 * as a string for the web page.
	 */
	public static void sendResultToWeb(String retcode, String msg) {
		JSONObject json = new JSONObject();
		try {
			json.put("retcode", retcode);
			json.put("msg", msg);
			json.put("a", "wapQQPay");
			json.put("callback", "reswapQQPay");
			WebviewToShowActivity.sendResultToJs(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/******** QQ支付 **************************************************************************************************************/
	public static void payWithQQ(Context context, PayInfo payinfo) {
		// Reads the static field directly rather than calling getOpenApi, so getOpenApi must have
		// run earlier or this throws NullPointerException.
		boolean isPaySupported = openApi.isMobileQQSupportApi("pay");
		if(!isPaySupported) {
			Toast.makeText(context, "不支持qq支付", Toast.LENGTH_LONG).show();
			sendResultToWeb("0", "不支持qq支付");
			return;
		}
		Log.d(TAG, "QQPAYINFO=" + payinfo.qqOrderInfo);
		// tokenId is the one required field: if it is absent or JSON null, no payment is
		// attempted.
		if (!payinfo.qqOrderInfo.has("tokenId")
				|| payinfo.qqOrderInfo.isNull("tokenId")) {
			Toast.makeText(context, "支付失败 tokenid缺少", Toast.LENGTH_LONG).show();
			sendResultToWeb("0", "支付失败 tokenid缺少");
			return;
		}

		PayApi api = new PayApi();
		api.appId = APP_ID;
		api.callbackScheme = "qwallet" + APP_ID;

		try {
			api.tokenId = payinfo.qqOrderInfo.getString("tokenId");
			Log.d(TAG, api.tokenId);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "支付失败 tokenid异常", Toast.LENGTH_LONG).show();
			sendResultToWeb("0", "支付失败  tokenid异常");
			return;
		}

		// The fields from here on are optional: a missing one is only logged and the PayApi field
		// keeps its default, leaving checkParams to decide.
		try {
			api.serialNumber = payinfo.qqOrderInfo.getString("serialNumber");
			Log.d(TAG, api.serialNumber);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			api.pubAcc = payinfo.qqOrderInfo.getString("pubAcc");
			Log.d(TAG, api.pubAcc);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			api.pubAccHint = payinfo.qqOrderInfo.getString("pubAccHint");
			Log.d(TAG, api.pubAccHint);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			api.nonce = payinfo.qqOrderInfo.getString("nonce");
			Log.d(TAG, api.nonce);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			String tempTimestamp = payinfo.qqOrderInfo
					.getString("timeStamp");
			Log.e(TAG, "timestamp error  timestamp=" + tempTimestamp);
			// A missing or non-numeric value, such as "abc", throws and sets timeStamp to -1.
			api.timeStamp = Long.parseLong(tempTimestamp);
			Log.d(TAG, api.timeStamp + "");
		} catch (Exception e1) {
			e1.printStackTrace();
			api.timeStamp = -1;
		}
		
		try {
			api.bargainorId = payinfo.qqOrderInfo.getString("bargainorId");
			Log.d(TAG, api.bargainorId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {
			api.sig = payinfo.qqOrderInfo.getString("sig");
			Log.d(TAG, api.sig);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try {
			api.sigType = payinfo.qqOrderInfo.getString("sigType");
		} catch (JSONException e1) {
			e1.printStackTrace();
			// When sigType is absent it falls back to "HMAC-SHA1".
			api.sigType = "HMAC-SHA1";
		}

		// When the check fails, the request is never sent and the page gets retcode "0".
		boolean ret = api.checkParams();//检查参数
		if (ret) {
			try {
				// If launching succeeds, the outcome arrives later in QQPayCallbackActivity; an
				// exception here is only printed and nothing is sent to the web page.
				openApi.execApi(api);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "payinfo checkParams return false");
			Toast.makeText(context, "支付失败", Toast.LENGTH_LONG)
					.show();
			sendResultToWeb("0", "支付失败 参数异常");
		}
	}
}

/*
 * Shared listener for the QQ login started by QQHelper.loginQQ. On ret 0 it stores the openid and
 * access token on the shared Tencent instance. When loginState is CURRENTSTATE_LOGIN it also saves
 * the openid to UserData and requests the user profile, which QQUserInfoListener receives.
 */
package com.evletix.zmebook.util.qq;

import android.content.Context;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.evletix.zmebook.model.UserData;

import org.json.JSONObject;

public class QQLoginListener implements IUiListener {
	private static Context appContext;
	private static QQLoginListener instance;
	private static final String TAG = QQLoginListener.class.getSimpleName();

	public static QQLoginListener getInstance(Context context) {
		// Overwritten on every call, so callbacks use the context from the most recent getInstance
		// call.
		appContext = context;
		if (instance == null) {
			instance = new QQLoginListener();
		}
		return instance;
	}

	private QQLoginListener() {
	}

	@Override
	public void onComplete(Object response) {
		if (response != null) {
			// 响应中含有access_token，不写入日志
			Log.e(TAG, "QQLoginUiListener onComplete...");
		} else {
			return;
		}
		JSONObject json;
		try {
			// A response that is not a JSONObject, or lacks one of the keys read below, throws;
			// the catch only logs, so the login has no further effect.
			json = (JSONObject) response;
			int ret = json.getInt("ret");
			System.out.println("ret=" + ret);

			if (ret == 0) {
				String pid = json.getString("openid");
				String accessToken = json.getString("access_token");
				String expires = json.getString("expires_in");
				QQHelper.getTencent(appContext).setOpenId(pid);
				QQHelper.getTencent(appContext).setAccessToken(accessToken,
						expires);

				if (QQHelper.loginState == QQHelper.CURRENTSTATE_LOGIN) {
					UserData data = UserData.getInstance();
					data.qq = pid;
					// Saved before the profile request because QQUserInfoListener uploads
					// UserData.getInstance().qq as the openid.
					UserData.saveToSDCard(data);
					QQHelper.fetchUserInfo(appContext);

				} else if (QQHelper.loginState == QQHelper.CURRENTSTATE_ADDTO_QZONE) {
				}
				
				Log.e(TAG, "CURRENTSTATE="+QQHelper.loginState);
			}
		} catch (Exception e) {
			Log.e(TAG, "qq login exception:" + e.getMessage());
		}

	}

	@Override
	public void onError(UiError error) {
		Log.e(TAG, "QQLoginUiListener onError...  errorCode:" + error.errorCode
				+ " errorMessage:" + error.errorMessage + " errorDetail:"
				+ error.errorDetail);

	}

	@Override
	public void onCancel() {
		Log.e(TAG, "QQLoginUiListener onCancel...");
	}
}

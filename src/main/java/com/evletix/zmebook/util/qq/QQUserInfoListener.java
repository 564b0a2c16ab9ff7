/*
 * Shared listener for the profile request made by QQHelper.fetchUserInfo. On ret 0 it takes the
 * nickname, gender and avatar URL, adds the openid that the login listener saved in UserData and
 * the token held by the Tencent instance, and posts them to the server's "qqLogin" call through
 * ApiManager. A usable reply is turned into a JSON message with retcode "1" and a body of
 * iswriter, pid and userinfo, which is sent to the web page through
 * WebviewToShowActivity.sendResultToJs. When the server call fails or its reply cannot be used, a
 * login-failed toast is shown instead. appContext is replaced on each getInstance call and is used
 * for the token lookup and for toasts.
 */
package com.evletix.zmebook.util.qq;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonElement;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.evletix.zmebook.R;
import com.evletix.zmebook.activity.webview.WebviewToShowActivity;
import com.evletix.zmebook.api.ApiManager;
import com.evletix.zmebook.api.ApiManager.ParamKey;
import com.evletix.zmebook.api.ResponseCallback.ResponseCallbackAdapter;
import com.evletix.zmebook.app.MyApp;
import com.evletix.zmebook.model.UserData;
import com.evletix.zmebook.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class QQUserInfoListener implements IUiListener {
	private static Context appContext;
	private static QQUserInfoListener instance;
	private static final String TAG = QQUserInfoListener.class.getSimpleName();
	

	public static QQUserInfoListener getInstance(Context context) {
		appContext = context;
		if (instance == null) {
			instance = new QQUserInfoListener();
		}
		return instance;
	}

	private QQUserInfoListener() {
		
	}

	@Override
	public void onComplete(Object response) {
		if (response != null) {
			Log.e(TAG, "QQGetUserInfoUiListener onComplete... object:"+ response.toString());
		} else {
			return;
		}
		JSONObject json;
		try {
			// A non-JSONObject response or a missing key throws and is only logged: neither a
			// toast nor a web message follows.
			json = (JSONObject) response;
			int ret = json.getInt("ret");
			Log.e(TAG, "json=" + json);

			if (ret == 0) {
				String nickName = json.getString("nickname");//昵称
				String gender = json.getString("gender");//性别
				String qqAvatar = json.getString("figureurl");//用户头像

				String accessToken = QQHelper.getTencent(appContext).getAccessToken();
				
				// Depends on QQLoginListener having stored the openid in UserData before it
				// requested the profile.
				uploadUserInfo(UserData.getInstance().qq, gender, nickName, qqAvatar, accessToken);
			}
		} catch (Exception e) {
			Log.e(TAG, "qq login exception:" + e.getMessage());
		}

	}

	@Override
	public void onError(UiError error) {
		Log.e(TAG, "QQGetUserInfoUiListener onError...  errorCode:"
				+ error.errorCode + " errorMessage:" + error.errorMessage
				+ " errorDetail:" + error.errorDetail);

	}

	@Override
	public void onCancel() {
		Log.e(TAG, "QQGetUserInfoUiListener onCancel...");
	}

	
	private void uploadUserInfo(String pid, String sex, String nickname,
			String imageurl, String accessToken) {
		Pair<ParamKey, String> openIdParam = new Pair<ParamKey, String>(ParamKey.OPENID, pid);
		Pair<ParamKey, String> sexParam = new Pair<ParamKey, String>(ParamKey.SEX, sex);
		Pair<ParamKey, String> nicknameParam = new Pair<ParamKey, String>(ParamKey.NICKNAME, nickname);
		Pair<ParamKey, String> imageUrlParam = new Pair<ParamKey, String>(ParamKey.UIMAGEURL, imageurl);
		Pair<ParamKey, String> accessTokenParam = new Pair<ParamKey, String>(ParamKey.ACCESSTOKEN, accessToken);
		// The five values travel as ParamKey pairs, and buildParams combines them into the request
		// object.
		JSONObject params = ApiManager.getInstance().buildParams(openIdParam, sexParam,
				nicknameParam, imageUrlParam, accessTokenParam);

		ApiManager.getInstance().requestUser("qqLogin", params,
				new ResponseCallbackAdapter() {

					@Override
					public void onSuccess(String method, Object data) {
						// A null reply, a reply that is not a HashMap, a server error and any
						// exception while building the message all end in the same login-failed
						// toast.
						if (data == null) {
							showToast(R.string.login_fail);
							return;
						}
						if (data instanceof HashMap) {
							@SuppressWarnings("unchecked")
							HashMap<String, Object> userMap = (HashMap<String, Object>) data;
							// The result looks like
							// {"retcode":"1","msg":"...","a":"qqLogon","callback":"resqqLogon","body":{...}},
							// and any of iswriter, pid or userinfo missing from the reply is left
							// out of body.
							JSONObject jo = new JSONObject();
							try {
								jo.put("retcode", "1");
								jo.put("msg", "登录成功");
								jo.put("a", "qqLogon");
								jo.put("callback", "resqqLogon");

								JSONObject body = new JSONObject();
								if (userMap.containsKey("iswriter")) {
									body.put("iswriter",
											userMap.get("iswriter"));
								}
								if (userMap.containsKey("pid")) {
									body.put("pid", userMap.get("pid"));
								}
								if (userMap.containsKey("userinfo")) {
									// userinfo is expected to be a JsonElement and is re-parsed
									// through its string form. The has/put pairs below write each
									// value back unchanged, so the object sent matches the parsed
									// one.
									String userinfoStr = ((JsonElement) userMap
											.get("userinfo")).toString();
									JSONObject userinfo = new JSONObject(
											userinfoStr);
									if (userinfo.has("createtime")) {
										userinfo.put("createtime",
												userinfo.get("createtime"));
									}
									if (userinfo.has("imageurl")) {
										userinfo.put("imageurl",
												userinfo.get("imageurl"));
									}
									if (userinfo.has("isNews")) {
										userinfo.put("isNews",
												userinfo.get("isNews"));
									}
									if (userinfo.has("isTen")) {
										userinfo.put("isTen",
												userinfo.get("isTen"));
									}
									if (userinfo.has("name")) {
										userinfo.put("name",
												userinfo.get("name"));
									}
									if (userinfo.has("phone")) {
										userinfo.put("phone",
												userinfo.get("phone"));
									}
									if (userinfo.has("pid")) {
										userinfo.put("pid", userinfo.get("pid"));
									}
									if (userinfo.has("qq")) {
										userinfo.put("qq", userinfo.get("qq"));
									}
									if (userinfo.has("sex")) {
										userinfo.put("sex", userinfo.get("sex"));
									}
									if (userinfo.has("signature")) {
										userinfo.put("signature",
												userinfo.get("signature"));
									}
									if (userinfo.has("wechat")) {
										userinfo.put("wechat",
												userinfo.get("wechat"));
									}
									body.put("userinfo", userinfo);
								}
								jo.put("body", body);
								WebviewToShowActivity.sendResultToJs(jo
										.toString());
							} catch (Exception e) {
								e.printStackTrace();
								showToast(R.string.login_fail);
							}
						} else {
							showToast(R.string.login_fail);
						}
					}

					@Override
					public void onError(String method, int errorCode, String msg) {
						showToast(R.string.login_fail);
					}

				});
	}

	/**
	 * Accepts either a String or a string resource id; any other type, or an empty result, shows
	 * nothing.
	 */
	private void showToast(final Object obj) {
		String str = "";
		if (obj instanceof String) {
			str = (String) obj;
		} else if (obj instanceof Integer) {
			// Resource ids are resolved through the application context, not through appContext.
			str = MyApp.getAppContext().getResources()
					.getString((Integer) obj);
		}
		// A toast appears only when the last registered context is an Activity, and it is posted
		// to the UI thread so it works whatever thread the server callback runs on.
		if (!TextUtils.isEmpty(str) && appContext instanceof Activity) {
			final String toShow = str;
			((Activity) appContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {

					ToastUtil.showToast(appContext, toShow);
				}
			});
		}
	}
}

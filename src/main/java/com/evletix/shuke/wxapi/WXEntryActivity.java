/*
 * Receives the WeChat SDK's callbacks for share and login requests started elsewhere, and reports
 * each outcome to the web page as a JSON string through WebviewToShowActivity.sendResultToJs.
 * onCreate and onNewIntent hand the incoming intent to the SDK, which calls back onReq or onResp,
 * and both of those finish the activity. For a successful login, onResp starts a background thread
 * that swaps the authorization code for profile data through WeChatShareHelper.fetchUserInfo.
 * sendWeChatLogin then posts that data to the app's server and forwards the server's answer, while
 * sendLoginFail reports any failure. Every message carries retcode, msg, a and callback keys, with
 * retcode "1" for success and "0" for failure.
 */
package com.evletix.shuke.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonElement;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.evletix.zmebook.R;
import com.evletix.zmebook.api.ApiManager;
import com.evletix.zmebook.api.ResponseCallback;
import com.evletix.zmebook.activity.webview.WebviewToShowActivity;
import com.evletix.zmebook.model.UserItem;
import com.evletix.zmebook.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String LOG_TAG = WXEntryActivity.class.getSimpleName();
    /**
     * SDK handle created in onCreate and reused by onNewIntent, so onCreate has to run before any
     * new intent can be handled.
     */
    private IWXAPI wxApi;
    /**
     * Kept so that toasts raised from the login thread and the server callback can reach the
     * activity's resources.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(LOG_TAG, "微信响应页面");
        context = this;
        // The handle must be created and registered with the app id before handleIntent, which
        // parses the intent and calls onReq or onResp on this activity.
        wxApi = WXAPIFactory.createWXAPI(this, WeChatShareHelper.WECHAT_APP_ID);
        wxApi.registerApp(WeChatShareHelper.WECHAT_APP_ID);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // created the activity.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // 微信发送请求到第三方应用时，会回调到该方法
        Log.e(LOG_TAG, "BaseReq:" + req.getType());

        // Incoming requests are only logged; nothing is sent back, and the activity closes right
        // away.
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                Log.e(LOG_TAG, "ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX");
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                Log.e(LOG_TAG, "ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX");
                break;
            default:
                break;
        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
        Log.e(LOG_TAG, "BaseResp:" + resp.errCode);

        // Any errCode other than ERR_OK, including ERR_AUTH_DENIED, goes to the failure branch.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // 分享成功
                if (!(resp instanceof SendAuth.Resp)) {
                    ToastUtil.showToast(context, "分享成功");
                    JSONObject obj=new JSONObject();
                    try {
                        obj.put("retcode","1");
                        obj.put("msg","分享成功");
                        obj.put("a","wxShare");
                        obj.put("callback","reswxShare");
                        WebviewToShowActivity.sendResultToJs(obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // 登陆成功
                    final String code = ((SendAuth.Resp) resp).code;
                    Log.e(LOG_TAG, "WXLOGIN code:" + code);
                    // fetchUserInfo makes blocking HTTP calls, so it runs on its own thread;
                    // finish() below runs as soon as the thread has started and does not wait for
                    // it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            UserItem item = WeChatShareHelper.fetchUserInfo(code);
                            // A null item means either the token request or the profile request
                            // failed.
                            if (item != null) {
                                sendWeChatLogin(item.unionid, item.sex, item.nickname, item.headimgurl);
                            } else {
                                sendLoginFail();
                            }
                        }
                    }).start();
                }
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            default:
                // Failure payloads use retcode "0" and the same a/callback pair as the matching
                // success, wxShare/reswxShare for shares and wxLogon/reswxLogon for logins.
                if (!(resp instanceof SendAuth.Resp)) {
                    ToastUtil.showToast(context, "分享失败");
                    JSONObject obj=new JSONObject();
                    try {
                        obj.put("retcode","0");
                        obj.put("msg","分享失败");
                        obj.put("a","wxShare");
                        obj.put("callback","reswxShare");
                        WebviewToShowActivity.sendResultToJs(obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtil.showToast(context, "登录失败");
                    JSONObject obj=new JSONObject();
                    try {
                        obj.put("retcode","0");
                        obj.put("msg","登录失败");
                        obj.put("a","wxLogon");
                        obj.put("callback","reswxLogon");
                        WebviewToShowActivity.sendResultToJs(obj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
        }
        finish();
    }


    /**
     * Sends the WeChat profile, together with a fixed channel id, to the server's weChatLogin
     * request and forwards the result to the page. It is called from the login thread started in
     * onResp, so every failure path goes through sendLoginFail, whose toast is posted to the UI
     * thread.
     */
    private void sendWeChatLogin(final String union, final String sex, final String nickname, final String headImg) {
        Pair<ApiManager.ParamKey, String> unionParam = new Pair<ApiManager.ParamKey, String>(ApiManager.ParamKey.UNIONID, union);
        Pair<ApiManager.ParamKey, String> sexParam = new Pair<ApiManager.ParamKey, String>(ApiManager.ParamKey.SEX, sex);
        Pair<ApiManager.ParamKey, String> nicknameParam = new Pair<ApiManager.ParamKey, String>(ApiManager.ParamKey.NICKNAME, nickname);
        Pair<ApiManager.ParamKey, String> headImgParam = new Pair<ApiManager.ParamKey, String>(ApiManager.ParamKey.UIMAGEURL, headImg);
        Pair<ApiManager.ParamKey, String> channelIdParam = new Pair<ApiManager.ParamKey, String>(ApiManager.ParamKey.CHANNELID, "100047");
        // buildParams turns the five key/value pairs into the request body.
        JSONObject jsonObj = ApiManager.getInstance().buildParams(unionParam, sexParam, nicknameParam, headImgParam, channelIdParam);
        ApiManager.getInstance().requestUser("weChatLogin", jsonObj, new ResponseCallback.ResponseCallbackAdapter() {
            @Override
            public void onSuccess(String request, Object parsedData) {
                // Only a HashMap result counts as success; null or any other type is reported as a
                // login failure.
                if (parsedData == null) {
                    sendLoginFail();
                } else {
                    if (parsedData instanceof HashMap) {
                        HashMap result = (HashMap) parsedData;
                        JSONObject object=new JSONObject();
                        try {
                            object.put("retcode","1");
                            object.put("msg","登录成功");
                            object.put("a","wxLogon");
                            object.put("callback","reswxLogon");
                            // body carries only iswriter, pid and userinfo, and each one is added
                            // only when the server returned it.
                            JSONObject body=new JSONObject();

                            if(result.containsKey("iswriter")){
                                body.put("iswriter",result.get("iswriter"));
                            }
                            if(result.containsKey("pid")){
                                body.put("pid",result.get("pid"));
                            }
                            if(result.containsKey("userinfo")){
                                // The userinfo value is cast to a Gson JsonElement and its JSON
                                // text is reparsed as an org.json object so it can be nested in
                                // body; a JSONException is caught below, and then nothing is sent
                                // to the page.
                                JSONObject userinfo=new JSONObject(((JsonElement)result.get("userinfo")).toString());
                                if(userinfo.has("createtime")){
                                    userinfo.put("createtime",userinfo.get("createtime"));
                                }
                                if(userinfo.has("imageurl")){
                                    userinfo.put("imageurl",userinfo.get("imageurl"));
                                }
                                if(userinfo.has("isNews")){
                                    userinfo.put("isNews",userinfo.get("isNews"));
                                }
                                if(userinfo.has("isTen")){
                                    userinfo.put("isTen",userinfo.get("isTen"));
                                }
                                if(userinfo.has("name")){
                                    userinfo.put("name",userinfo.get("name"));
                                }
                                if(userinfo.has("phone")){
                                    userinfo.put("phone",userinfo.get("phone"));
                                }
                                if(userinfo.has("pid")){
                                    userinfo.put("pid",userinfo.get("pid"));
                                }
                                if(userinfo.has("qq")){
                                    userinfo.put("qq",userinfo.get("qq"));
                                }
                                if(userinfo.has("sex")){
                                    userinfo.put("sex",userinfo.get("sex"));
                                }
                                if(userinfo.has("signature")){
                                    userinfo.put("signature",userinfo.get("signature"));
                                }
                                if(userinfo.has("wechat")){
                                    userinfo.put("wechat",userinfo.get("wechat"));
                                }
                                body.put("userinfo",userinfo);
                            }
                            object.put("body",body);
                            WebviewToShowActivity.sendResultToJs(object.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        sendLoginFail();
                    }
                }
            }

            @Override
            public void onError(String request, int error, String message) {
                sendLoginFail();
            }
        });
    }


    /**
     * Sends the fixed login-failure payload, with the same fields as the login failure branch in
     * onResp, and shows the login_fail string.
     */
    private void sendLoginFail() {
        showToastRes(R.string.login_fail);
        WebviewToShowActivity.sendResultToJs("{\"retcode\":\"0\",\"msg\":\"登录失败\",\"a\":\"wxLogon\",\"callback\":\"reswxLogon\"}");
    }

    /**
     * Posts the toast to the UI thread, because callers such as the login thread are not on it.
     */
    public void showToastRes(final int res) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(context, context.getResources().getString(res));
            }
        });
    }
}

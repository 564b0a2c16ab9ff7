/*
 * Sends API calls to two fixed endpoints through a RequestSender, parses each reply with Gson into
 * the type the caller supplies, and passes it to the ResponseCallback. requestUnion and
 * requestUser both feed request. request adds device fields, builds a cache key from the method
 * and params, then reads the SharedPreferences cache when offline or sends over the network. A
 * failed or unparsable network reply falls back to the cached copy. Fresh replies are stored only
 * for methods listed in cacheKeys.
 */
package com.evletix.zmebook.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.evletix.zmebook.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.evletix.zmebook.app.MyApp;
import com.evletix.zmebook.model.UserData;
import com.evletix.zmebook.util.AppInfo;
import com.evletix.zmebook.util.DeviceInfo;
import com.evletix.zmebook.util.NetworkUtil;
import com.evletix.zmebook.util.StringUtil;
import com.evletix.zmebook.util.ToastUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求管理类
 */
public class ApiManager {
  /**
   * Created by getInstance; the constructor also assigns the static gson and cacheKeys, so both
   * are set only once an instance exists.
   */
  private static ApiManager instance;
  private static Gson gson;
  private static final String TAG = ApiManager.class.getSimpleName();

  /**
   * Method names whose successful network replies cacheIfNeeded may store, matched by exact
   * string.
   */
  private static ArrayList<String> cacheKeys = null;

  private RequestSender sender;

  private ApiManager() {
    sender = new JsonRpcRequester();
    gson = new Gson();
    // 缓存
    cacheKeys = new ArrayList<>(29);
  }

  /**
   * 获取ApiManager
   * 
   * @return ApiManager实例
   */
  public static ApiManager getInstance() {
    if (instance == null) {
      synchronized (ApiManager.class) {
        if (instance == null) {
          instance = new ApiManager();
        }
      }
    }
    return instance;
  }

  public void requestUnion(String method, JSONObject params, Type type, ResponseCallback callback) {
    String url = "https://api.reader.example/readUnionOfficial/readUnion";
    request(url, method, params, type, callback);
  }

  /**
   * The reply is parsed against ResultType's HashMap type, so the callback receives a map with
   * JsonElement values rather than a model class.
   */
  public void requestUser(String method, JSONObject params, ResponseCallback.ResponseCallbackAdapter callback) {
    String url = "https://api.reader.example/readUserOfficial/readUser";
    ResultType<Object> resultType = new ResultType<Object>();
    request(url, method, params, resultType.getType(), callback);
  }

  /**
   * 发送请求
   * 
   * @param url 请求地址
   * @param method 请求类型
   * @param params 请求参数
   */
  private void request(String url, final String method, JSONObject params, final Type type, final ResponseCallback callback) {
    // onStart fires before validation, so a callback can see onStart followed directly by onError
    // with code -1.
    if (callback != null) {
      callback.onStart(method);
    }
    // addDeviceInfo writes into params in place, so for versionCheck the device fields are both
    // sent and made part of the cache key below.
    if (!addDeviceInfo(method, params)) {
      if (callback != null) {
        callback.onError(method, -1, MyApp.getAppContext().getResources().getString(R.string.paramserror));
      }
      return;
    }

    // 缓存key：method + 去掉versioncode后的参数内容
    final StringBuilder cacheKey = new StringBuilder(method);
    try {
      // The key is built from a copy, so removing versioncode leaves the sent params untouched.
      JSONObject newParams = new JSONObject(params.toString());
      if (newParams != null) {
        newParams.remove(ParamKey.VERSIONCODE.value);
        // Stripping braces, quotes, colons and commas flattens the JSON: method versionCheck with
        // {"pid":"7","pn":"x"} gives versionCheckpid7pnx. With versioncode left out, a reply
        // cached under one version code is still found under another.
        cacheKey.append(newParams.toString().replaceAll("[{}\":,]", ""));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // 无网络
    if (!NetworkUtil.isNetworkAvailable(MyApp.getAppContext())) {
      // 从缓存中取
      String data = DataCache.getCache(cacheKey.toString());
      // Offline with nothing cached ends in onError with code 0; offline with a cached copy shows
      // a toast and delivers the parsed cache as a success.
      if (TextUtils.isEmpty(data)) {
        if (callback != null) {
          callback.onError(method, 0, MyApp.getAppContext().getResources().getString(R.string.nonettoasttip));
        }
      } else {
        ToastUtil.showCenterToast(MyApp.getAppContext(), MyApp.getAppContext().getResources()
            .getString(R.string.nonettoasttip));
        // 解析
        Object result = parseResult(data, true, type, method, cacheKey);
        sendResult(method, result, callback);
      }
      onRequestDone(method, false, params);
      return;
    }

    // 网络数据
    this.sender.send(url, method, params, new ResponseCallback.ResponseCallbackAdapter() {
      @Override
      public void onComplete(Object resultData) {
        Log.e(TAG, "call onComplete...");
        // A null result means Gson produced nothing or threw, which triggers the cache fallback;
        // if the cache is empty too, onSuccess receives null.
        Object result = parse((String) resultData, false);
        if (result == null) {
          Log.e(TAG, "getdata from cache");
          String data = DataCache.getCache(cacheKey.toString());
          result = parse(data, true);
          sendResult(method, result, callback);
          onRequestDone(method, false, params);
          return;
        }

        sendResult(method, result, callback);
        onRequestDone(method, true, params);
      }

      @Override
      public void onApiError(int code, String msg) {
        Log.e(TAG, "onError code_:" + code + " msg_:" + msg);
        // Cached data, when present, is delivered as a success in place of the error; the original
        // code and message reach onError only when the cache yields nothing.
        Object result = parse(DataCache.getCache(cacheKey.toString()), true);
        if (result == null && callback != null) {
          callback.onError(method, code, msg);
        } else {
          sendResult(method, result, callback);
        }
        onRequestDone(method, false, params);
      }

      // isCache tells parseResult whether the text came from the cache, which must not be written
      // back.
      private Object parse(String json, boolean isCache) {
        return parseResult(json, isCache, type, method, cacheKey);
      }
    });
  }

  /**
   * Returns null when Gson yields nothing for the text or throws, since exceptions are caught and
   * logged here.
   */
  private Object parseResult(String resultData, boolean fromCache, Type type, String method, StringBuilder cacheKey) {
    Object result = null;
    try {
      Log.e(TAG, "analysisResult start...");
      // A plain Class uses the Class overload; parameterised Types such as ResultType's map use
      // the Type overload.
      if (type instanceof Class<?>) {
        result = gson.fromJson(resultData, (Class<?>) type);
      } else {
        result = gson.fromJson(resultData, type);
      }
      // Only fresh network data that parsed to a non-null object is offered to the cache, so an
      // unparsable reply never replaces a good cached copy.
      if (result != null && !fromCache) {
        cacheIfNeeded(method, cacheKey.toString(), resultData);
      }
      Log.e(TAG, "analysisResult end...");
    } catch (Exception e) {
      Log.e(TAG, "analysisResult exception_:" + e.toString());
      e.printStackTrace();
    }
    return result;
  }

  private void sendResult(String method, Object result, ResponseCallback callback) {
    if (callback == null) {
      Log.e(TAG, "error! sendResult callback is null");
    } else {
      Log.e(TAG, "sendResult succ!");
      callback.onSuccess(method, result);
    }
  }

  /**
   * 数据处理完成
   */
  private void onRequestDone(String method, boolean fromNetwork, JSONObject params) {
  }

  /**
   * 保存请求到本地
   */
  private void cacheIfNeeded(String method, String key, String value) {
    // Eligibility is decided by the bare method name, while storage uses the full cache key.
    if (!cacheKeys.contains(method)) {
      return;
    }
    DataCache.putCache(key, value);
  }

  /**
   * Keeps raw reply text in the private SharedPreferences file NETDATACACHE, one string per cache
   * key; getCache returns null for an unknown key.
   */
  private static class DataCache {
    public static void putCache(String key, String data) {
      final Context context = MyApp.getAppContext();
      SharedPreferences pref = context.getSharedPreferences("NETDATACACHE", Context.MODE_PRIVATE);
      SharedPreferences.Editor mEditor = pref.edit();
      mEditor.putString(key, data);
      mEditor.commit();
      Log.e(TAG, "datacache setCache");
    }

    public static String getCache(String key) {
      Log.e(TAG, "datacache getData key_:" + key);
      final Context context = MyApp.getAppContext();
      SharedPreferences pref = context.getSharedPreferences("NETDATACACHE", Context.MODE_PRIVATE);
      return pref.getString(key, null);
    }
  }

  /**
   * A null or empty method throws IllegalArgumentException; every other method returns true, and
   * only versionCheck gains extra fields.
   */
  private boolean addDeviceInfo(String method, JSONObject params) {
    if (TextUtils.isEmpty(method)) {
      throw new IllegalArgumentException("method should not be null");
    }

    switch (method) {
      case "versionCheck":
        try {
          // Each value passes through valueOrDefault with an empty-string default; a JSONException
          // stops the remaining fields, but the request still proceeds.
          params.put(ParamKey.NETTYPE.value, StringUtil.valueOrDefault(NetworkUtil.getNetworkType(), ""));
          params.put(ParamKey.SYSTEMVER.value, StringUtil.valueOrDefault(DeviceInfo.getInstance().osVersion, ""));
          params.put(ParamKey.APPSTOREVER.value, StringUtil.valueOrDefault(AppInfo.getInstance().versionName, ""));
          params.put(ParamKey.ICCID.value, StringUtil.valueOrDefault(DeviceInfo.getInstance().simSerialNumber, ""));
          params.put(ParamKey.MODEL.value, StringUtil.valueOrDefault(DeviceInfo.getInstance().model, ""));
          params.put(ParamKey.IMSI.value, StringUtil.valueOrDefault(DeviceInfo.getInstance().subscriberId, ""));
          params.put(ParamKey.IMEI.value, StringUtil.valueOrDefault(DeviceInfo.getInstance().deviceId, ""));
          params.put(ParamKey.SCRW.value, StringUtil.valueOrDefault(DeviceInfo.getInstance().screenWidth + "", ""));
          params.put(ParamKey.SCRH.value, StringUtil.valueOrDefault(DeviceInfo.getInstance().screenHeight + "", ""));
          params.put(ParamKey.SCRDENSITY.value, StringUtil.valueOrDefault(DeviceInfo.getInstance().density + "", ""));
          params.put(ParamKey.SCRDENSITYDPI.value, StringUtil.valueOrDefault(MyApp.getAppContext().getResources().getDisplayMetrics().densityDpi + "", ""));
        } catch (JSONException e) {
          e.printStackTrace();
        }
        break;
      default:
        break;
    }

    return true;
  }

  /**
   * 为请求统一添加这三个参数
   * <p/>
   * ParamKey.PID <br>
   * ParamKey.VERSIONCODE <br>
   * ParamKey.PACKAGENAME <br>
   * 
   * @param params 请求参数
   */
  public JSONObject buildParams(@SuppressWarnings("unchecked") Pair<ParamKey, String>... params) {
    // pid, versioncode and pn go in first, so a caller pair with the same key overwrites them,
    // since JSONObject.put replaces existing values.
    JSONObject o = new JSONObject();
    try {
      o.put(ParamKey.PID.value, StringUtil.valueOrDefault(UserData.getInstance().pid, ""));
      o.put(ParamKey.VERSIONCODE.value, StringUtil.valueOrDefault(AppInfo.getInstance().versionCode, ""));
      o.put(ParamKey.PACKAGENAME.value, StringUtil.valueOrDefault(AppInfo.getInstance().packageName, ""));
      for (Pair<ParamKey, String> pair : params) {
        // A null second value fails instanceof and the pair is skipped: Pair(SEX, null) adds
        // nothing, while Pair(SEX, "1") adds sex with value 1.
        if (pair.second instanceof String) {
          o.put(pair.first.value, StringUtil.valueOrDefault(pair.second, ""));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return o;
  }

  /**
   * Each constant holds, in value, the JSON key sent to the server; PACKAGENAME is sent as pn.
   */
  public enum ParamKey {
    PID("pid"),
    UNIONID("unionid"),
    NICKNAME("nickname"),
    UIMAGEURL("uimageurl"),
    SEX("sex"),
    CHANNELID("channelid"),
    H5CHANNELID("h5channelid"),
    VERSIONCODE("versioncode"),
    TYPE("type"),
    PACKAGENAME("pn"),
    NETTYPE("nettype"),
    SYSTEMVER("systemver"),
    APPSTOREVER("appstorever"),
    ICCID("iccid"),
    MODEL("model"),
    IMSI("imsi"),
    IMEI("imei"),
    SCRW("scrw"),
    SCRH("scrh"),
    SCRDENSITY("scrdensity"),
    SCRDENSITYDPI("scrdensitydpi"),
    OPENID("openid"),
    ACCESSTOKEN("accesstoken");

    String value;

    ParamKey(String value) {
      this.value = value;
    }
  }

  public static class ResultType<T> {
    public Type getType() {
      // The anonymous subclass lets TypeToken capture the full generic HashMap type for Gson.
      return new TypeToken<HashMap<T, JsonElement>>() {}.getType();
    }
  }
}

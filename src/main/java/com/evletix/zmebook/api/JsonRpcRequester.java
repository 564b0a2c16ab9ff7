package com.evletix.zmebook.api;

import a.f;
import a.t;
import a.u;
import a.x;
import a.y;
import a.z;

import android.util.Log;

import com.a.a.m;
import com.a.a.o;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class JsonRpcRequester implements RequestSender {
  private static final String TAG = "GB" + JsonRpcRequester.class.getSimpleName();

  private static final u client = new u.a_2().a(30, TimeUnit.SECONDS).b(30, TimeUnit.SECONDS).c(30, TimeUnit.SECONDS).a(true).a();
  private o parser;

  public JsonRpcRequester() {
    super();
    parser = new o();
  }

  @Override
  public void send(String url, String method, JSONObject params, final ResponseCallback.ResponseCallbackAdapter callback) {
    try {
      JSONObject jsonParams = new JSONObject();
      jsonParams.put("id", UUID.randomUUID().hashCode());
      jsonParams.put("method", method);
      jsonParams.put("params", params);
      jsonParams.put("jsonrpc", "2.0");

      Log.e(TAG, "url:" + url);
      Log.e(TAG, "doRequest:" + method);

      x request = new x.a_2().a(url).a(y.a(t.a("application/json; charset=utf-8"), jsonParams.toString())).a();
      client.a(request).a(new f() {
        @Override
        public void a(a.e call, IOException e) {
          e.printStackTrace();
          Log.e(TAG, e.toString());
          if (callback != null) {
            callback.onApiError(-1, e.getMessage());
          }
        }

        @Override
        public void a(a.e call, z response) throws IOException {
          if (!response.c()) {
            Log.e(TAG, call.toString() + " response is fail");
            if (callback != null) {
              callback.onApiError(response.b(), "response.isSuccessful()");
            }
            return;
          }

          String responseMsg = response.f().f().trim();
          m jsonObject = (m) parser.a(responseMsg);
          Log.e(TAG, "response:" + jsonObject.toString());

          if (jsonObject.a("error")) {
            int errCode = 0;
            String errMsg = "";
            if (!jsonObject.b("error").equals(null)) {
              Log.e(TAG, jsonObject.b("error").toString());
              m errObj = (m) parser.a(jsonObject.b("error").toString());
              errCode = errObj.b("code").e();
              errMsg = errObj.b("message").b();
            }

            if (callback != null) {
              callback.onApiError(errCode, errMsg);
            } else {
              Log.e(TAG, "error oehl is null");
            }
          } else {
            if (callback != null) {
              if (jsonObject != null) {
                callback.onComplete(jsonObject.b("result").toString());
              } else {
                callback.onComplete("error!!!");
              }
            } else {
              Log.e(TAG, "oehl is null");
            }
          }
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
      Log.e(TAG, "ex_:" + e.toString());

      if (callback != null) {
        callback.onApiError(-2, e.getMessage());
      }
    }
  }
}

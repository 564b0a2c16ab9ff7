/*
 * Sends a method call as a JSON-RPC 2.0 POST with OkHttp and translates the reply into the
 * adapter's onComplete or onApiError. The request envelope carries a random id, the method name,
 * the caller's params and the version tag. The asynchronous reply is parsed as a JSON object, and
 * either its error member or its result member is passed on.
 */
package com.evletix.zmebook.api;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class JsonRpcRequester implements RequestSender {
  private static final String TAG = "GB" + JsonRpcRequester.class.getSimpleName();

  private static final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
  private JsonParser parser;

  public JsonRpcRequester() {
    super();
    parser = new JsonParser();
  }

  @Override
  public void send(String url, String method, JSONObject params, final ResponseCallback.ResponseCallbackAdapter callback) {
    try {
      JSONObject jsonParams = new JSONObject();
      // The id is the hash of a random UUID and is not compared with the reply.
      jsonParams.put("id", UUID.randomUUID().hashCode());
      jsonParams.put("method", method);
      jsonParams.put("params", params);
      jsonParams.put("jsonrpc", "2.0");

      Log.e(TAG, "url:" + url);
      Log.e(TAG, "doRequest:" + method);

      Request request = new Request.Builder().url(url).post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonParams.toString())).build();
      client.newCall(request).enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          e.printStackTrace();
          Log.e(TAG, e.toString());
          if (callback != null) {
            // Transport failures such as timeouts or unreachable hosts are reported with code -1.
            callback.onApiError(-1, e.getMessage());
          }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          if (!response.isSuccessful()) {
            Log.e(TAG, call.toString() + " response is fail");
            if (callback != null) {
              // Non-2xx HTTP replies report the HTTP status as the code.
              callback.onApiError(response.code(), "response.isSuccessful()");
            }
            response.close();
            return;
          }

          String responseMsg = response.body().string().trim();
          JsonObject jsonObject;
          try {
            // A body that is not valid JSON, or is JSON but not an object, is reported with code
            // -2.
            jsonObject = (JsonObject) parser.parse(responseMsg);
          } catch (JsonParseException | ClassCastException e) {
            Log.e(TAG, "ex_:" + e.toString());
            if (callback != null) {
              callback.onApiError(-2, e.getMessage());
            }
            return;
          }
          Log.e(TAG, "response:" + jsonObject.toString());

          if (jsonObject.has("error")) {
            int errCode = 0;
            String errMsg = "";
            // An error member that is JSON null yields code 0 and an empty message; otherwise the
            // code and message are read from the error object.
            if (!jsonObject.get("error").isJsonNull()) {
              Log.e(TAG, jsonObject.get("error").toString());
              JsonObject errObj = jsonObject.getAsJsonObject("error");
              errCode = errObj.get("code").getAsInt();
              errMsg = errObj.get("message").getAsString();
            }

            if (callback != null) {
              callback.onApiError(errCode, errMsg);
            } else {
              Log.e(TAG, "error callback is null");
            }
          } else {
            if (callback != null) {
              if (jsonObject != null) {
                // The result member is passed on re-serialized as a JSON string, which ApiManager
                // then parses against the caller's type.
                callback.onComplete(jsonObject.get("result").toString());
              } else {
                callback.onComplete("error!!!");
              }
            } else {
              Log.e(TAG, "callback is null");
            }
          }
        }
      });
    } catch (Exception e) {
      // Failures while building the envelope or the request are reported with code -2, the same
      // code used for unparsable replies.
      e.printStackTrace();
      Log.e(TAG, "ex_:" + e.toString());

      if (callback != null) {
        callback.onApiError(-2, e.getMessage());
      }
    }
  }
}

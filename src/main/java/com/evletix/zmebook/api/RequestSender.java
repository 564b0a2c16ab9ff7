/*
 * Transport that delivers a method call and its params to a URL.
 */
package com.evletix.zmebook.api;

import org.json.JSONObject;

public interface RequestSender {
  void send(String url, String method, JSONObject params, final ResponseCallback.ResponseCallbackAdapter callback);
}

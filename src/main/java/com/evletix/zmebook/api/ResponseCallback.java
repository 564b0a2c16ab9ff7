package com.evletix.zmebook.api;

public interface ResponseCallback<T> {

  void onStart(String method);

  void onError(String method, int code, String msg);

  void onSuccess(String method, T t);

  abstract class ResponseCallbackAdapter implements ResponseCallback {
    @Override
    public void onStart(String method) {
      // do nothing for default
    }

    @Override
    public void onError(String method, int code, String msg) {
      // do nothing for default
    }

    @Override
    public void onSuccess(String method, Object o) {
      // do nothing for default
    }

    // 请求出错时回调
    public void onApiError(int code, String msg) {
      // do nothing for default
    }

    // 来自服务端响应
    public void onComplete(Object object) {
      // do nothing for default
    }
  }
}

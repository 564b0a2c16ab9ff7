// Stand-in for Tencent's QQ connect SDK (not the vendor's code): the answer to a QQ call.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}

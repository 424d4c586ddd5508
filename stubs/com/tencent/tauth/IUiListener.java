// Stand-in for the QQ share SDK's result listener (no QQ share service here).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}

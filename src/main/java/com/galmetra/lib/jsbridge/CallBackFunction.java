package com.galmetra.lib.jsbridge;

/** Sends a handler's answer back to the page's callback. */
public interface CallBackFunction<T> {
    void onCallBack(T data);
}

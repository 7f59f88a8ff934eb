package com.galmetra.lib.jsbridge;

/** Handles a page's call: data arrives as T, and the answer given to function goes back to the page. */
public interface BridgeHandler<T, R> {
    void handler(T data, CallBackFunction<R> function);
}

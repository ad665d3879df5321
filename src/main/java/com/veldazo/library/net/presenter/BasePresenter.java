/*
 * Observer base that turns each RxJava error into an onError(code, message) call. HTTP errors keep
 * their status code and message. Timeouts, other I/O failures, JSON parse failures and any other
 * error map to the negative constants.
 */
package com.veldazo.library.net.presenter;

import com.google.gson.JsonParseException;
import com.veldazo.library.callback.ResultCallback;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.IOException;
import java.net.SocketTimeoutException;

import io.reactivex.Observer;
import retrofit2.HttpException;

/**
 * 把 RxJava 的错误转换成 (code, msg) 回调
 */
@ModuleAnnotation("library")
public abstract class BasePresenter<T> implements Observer<T>, ResultCallback<T> {
    public static final int CODE_TIMEOUT = -1;
    public static final int CODE_NETWORK = -2;
    public static final int CODE_PARSE = -3;
    public static final int CODE_UNKNOWN = -4;

    @Override
    public void onError(Throwable e) {
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            onError(httpException.code(), httpException.message());
        } else if (e instanceof SocketTimeoutException) {
            onError(CODE_TIMEOUT, "网络连接超时");
        } else if (e instanceof IOException) {
            onError(CODE_NETWORK, "网络连接失败");
        } else if (e instanceof JsonParseException) {
            onError(CODE_PARSE, "数据解析错误");
        } else {
            onError(CODE_UNKNOWN, String.valueOf(e.getMessage()));
        }
    }
}

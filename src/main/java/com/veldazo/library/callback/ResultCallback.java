/*
 * Callback contract for a reactive request: the subscription, each result, completion, and errors
 * reported as a code and a message.
 */
package com.veldazo.library.callback;

import com.wangsu.muf.plugin.ModuleAnnotation;

import io.reactivex.disposables.Disposable;

/**
 * 结果回调
 */

@ModuleAnnotation("library")
public interface ResultCallback<T> {

    void onNext(T baseResponse);

    void onComplete();

    void onSubscribe(Disposable disposable);

    void onError(int code, String msg);
}

/*
 * Callback contract for an asynchronous request identified by requestId, covering success, error
 * with a code and message, cancellation, and finish.
 */
package com.ixnetec.sdk.service;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public interface OnResponseListener<T> {

    void onSuccess(int requestId, T response);

    void onError(int requestId, int code, String msg);

    void onCancelled(int requestId);

    void onFinished(int requestId);
}

/*
 * Adapter over OnResponseListener that leaves only onSuccess abstract and gives onError,
 * onCancelled and onFinished empty bodies, so subclasses override just the outcomes they need.
 */
package com.ixnetec.sdk.service;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public abstract class SampleResponseListener<T> implements OnResponseListener<T> {
    @Override
    public abstract void onSuccess(int requestId, T response);

    @Override
    public void onError(int requestId, int code, String msg) {

    }

    @Override
    public void onCancelled(int requestId) {

    }

    @Override
    public void onFinished(int requestId) {

    }
}

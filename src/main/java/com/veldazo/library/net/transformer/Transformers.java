/*
 * Reusable transformer that subscribes on the io scheduler and delivers results on the Android
 * main thread, so observers can update views directly.
 */
package com.veldazo.library.net.transformer;

import com.wangsu.muf.plugin.ModuleAnnotation;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

@ModuleAnnotation("library")
public class Transformers {

    /**
     * 在 io 线程请求，在主线程回调
     */
    public static <T> ObservableTransformer<T, T> defaultTransformer() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}

/*
 * Keeps subscriptions in one static CompositeDisposable for the whole app. removeDisposable uses
 * delete, which removes a subscription without disposing it.
 */
package com.veldazo.library.net;

import com.wangsu.muf.plugin.ModuleAnnotation;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * 全局的订阅管理
 */
@ModuleAnnotation("library")
public class RxHelper {
    private static final CompositeDisposable DISPOSABLES = new CompositeDisposable();

    public static void addDisposable(Disposable disposable) {
        DISPOSABLES.add(disposable);
    }

    /** 结束的订阅移出，不再拿住它和它引用的页面 */
    public static void removeDisposable(Disposable disposable) {
        DISPOSABLES.delete(disposable);
    }
}

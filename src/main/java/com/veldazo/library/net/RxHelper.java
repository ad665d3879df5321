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
}

/*
 * Presenter base that keeps its view and a Context from attachView. showMessage toasts with that
 * context, so it needs attachView to run first.
 */
package com.veldazo.library.base;

import android.content.Context;
import android.widget.Toast;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 页面的 Presenter 基类
 */
@ModuleAnnotation("library")
public class BasePresenter<V extends BaseView> {
    protected V view;
    protected Context context;

    public void attachView(V view, Context context) {
        this.view = view;
        this.context = context;
    }

    public void showMessage(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}

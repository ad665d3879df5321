/*
 * Page callbacks a presenter can use: a loading indicator, a toast, and a reload from page one.
 */
package com.veldazo.library.base;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("library")
public interface BaseView {

    void showLoading();

    void hideLoading();

    void showToast(String msg);

    /**
     * 从第一页重新加载
     */
    void refresh();
}

/*
 * Contract shared by static and animated floating views: load an image file, report its source
 * size, expose the view, attach or destroy it, and accept touch and click listeners.
 */
package com.lorvebex.sea;

import android.view.View;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.File;

/**
 * 悬浮球视图，静态图片与 GIF 动图共用的接口
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public interface FloatView {
    void setImage(File file);

    int getSrcWidth();

    int getSrcHeight();

    View getView();

    void attach();

    void destroy();

    void setOnTouchListener(View.OnTouchListener l);

    void setOnClickListener(View.OnClickListener l);
}

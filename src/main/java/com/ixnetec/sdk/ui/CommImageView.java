package com.ixnetec.sdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lorvebex.sea.FloatView;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.File;

/**
 * 显示静态图片的悬浮球
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CommImageView extends ImageView implements FloatView {
    private int srcWidth;
    private int srcHeight;

    public CommImageView(Context context) {
        super(context);
    }

    public CommImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImage(File file) {
        Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
        srcWidth = bitmap == null ? 0 : bitmap.getWidth();
        srcHeight = bitmap == null ? 0 : bitmap.getHeight();
        setImageBitmap(bitmap);
    }

    @Override
    public int getSrcWidth() {
        return srcWidth;
    }

    @Override
    public int getSrcHeight() {
        return srcHeight;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void attach() {
        setVisibility(VISIBLE);
    }

    @Override
    public void destroy() {
        setImageDrawable(null);
        srcWidth = srcHeight = 0;
    }
}

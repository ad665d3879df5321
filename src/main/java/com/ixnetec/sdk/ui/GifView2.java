package com.ixnetec.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.lorvebex.sea.FloatView;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.File;

/**
 * 播放 GIF 动图的视图，用于悬浮球与弹窗配图
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class GifView2 extends View implements FloatView {
    private Movie movie;
    private long startTime;
    private boolean playing;

    public GifView2(Context context) {
        this(context, null);
    }

    public GifView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie 在硬件加速画布上无法正常绘制
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void setImage(File file) {
        movie = file == null ? null : Movie.decodeFile(file.getAbsolutePath());
        requestLayout();
        invalidate();
    }

    @Override
    public int getSrcWidth() {
        return movie == null ? 0 : movie.width();
    }

    @Override
    public int getSrcHeight() {
        return movie == null ? 0 : movie.height();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void attach() {
        startTime = SystemClock.uptimeMillis();
        playing = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    public void destroy() {
        playing = false;
        movie = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getSrcWidth(), widthMeasureSpec),
                resolveSize(getSrcHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Movie m = movie;
        if (m == null) {
            return;
        }
        int duration = m.duration() > 0 ? m.duration() : 1000;
        long elapsed = playing ? SystemClock.uptimeMillis() - startTime : 0;
        m.setTime((int) (elapsed % duration));
        m.draw(canvas, 0, 0);
        if (playing && isAttachedToWindow()) {
            postInvalidateOnAnimation();
        }
    }
}

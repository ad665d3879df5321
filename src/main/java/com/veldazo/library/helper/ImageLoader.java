/*
 * Loads network images into ImageViews off the main thread. load tags the view with its URL, then
 * either shows a cached Bitmap at once or clears the view and queues a download on a two-thread
 * daemon pool. The result is cached and posted back to the main thread, where it is shown only if
 * the view's tag still equals that URL. Avatars are drawn as circular RoundedBitmapDrawables.
 */
package com.veldazo.library.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 简单的网络图片加载工具
 */
@ModuleAnnotation("library")
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    /**
     * Used for both the connect and read timeouts, so one slow server can hold a pool thread for
     * up to about 10 s in each phase.
     */
    private static final int TIMEOUT_MS = 10_000;

    /**
     * 后台下载线程池（守护线程）
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "ImageLoader");
        // Daemon threads do not keep the process alive.
        t.setDaemon(true);
        return t;
    });

    /**
     * 已解码图片缓存
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(32);

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ImageLoader() {
    }

    /**
     * 加载普通图片
     */
    public static void loadImage(String url, ImageView view) {
        load(url, view, false);
    }

    /**
     * 加载圆形头像
     */
    public static void loadAvatar(String url, ImageView view) {
        load(url, view, true);
    }

    private static void load(final String url, final ImageView view, final boolean circular) {
        if (view == null) {
            return;
        }
        if (url == null || url.isEmpty()) {
            // Clearing the tag also makes any pending download for this view drop its result.
            view.setTag(null);
            view.setImageDrawable(null);
            return;
        }
        view.setTag(url);
        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            show(view, cached, circular);
            return;
        }
        // Cleared so that a recycled view does not show its old image while the download runs.
        view.setImageDrawable(null);
        EXECUTOR.execute(() -> {
            final Bitmap bitmap = download(url);
            // A failure leaves the view empty and is not cached, so the next load tries again.
            if (bitmap == null) {
                return;
            }
            CACHE.put(url, bitmap);
            MAIN.post(() -> {
                // Skips the result if the view was given another URL, or none, while downloading.
                if (url.equals(view.getTag())) {
                    show(view, bitmap, circular);
                }
            });
        });
    }

    private static void show(ImageView view, Bitmap bitmap, boolean circular) {
        if (circular) {
            RoundedBitmapDrawable drawable =
                    RoundedBitmapDrawableFactory.create(view.getResources(), bitmap);
            drawable.setCircular(true);
            view.setImageDrawable(drawable);
        } else {
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * 下载并解码图片，失败返回 null
     */
    private static Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoInput(true);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "load failed: HTTP " + code + " " + url);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    Log.w(TAG, "decode failed: " + url);
                }
                return bitmap;
            }
        } catch (Exception e) {
            Log.w(TAG, "load failed: " + url, e);
            return null;
        } finally {
            // Runs after success and after every failure, releasing the connection.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

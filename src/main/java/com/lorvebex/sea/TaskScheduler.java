package com.lorvebex.sea;

import android.content.Context;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 第三方 SDK 包的敏感 API 调用监听
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class TaskScheduler {
    private static final TaskScheduler INSTANCE = new TaskScheduler();
    public final List<String> listenerPackages = new CopyOnWriteArrayList<>();
    public Context context;
    public ReportCallback callback;

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    public void init(Context context, ReportCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }
}

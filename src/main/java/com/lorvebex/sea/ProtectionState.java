/*
 * Shows a server strategy to the user and runs its click action. handleStrategy picks the style
 * from msgStyle. Toast and notification appear at once, while dialog and floating-ball styles
 * first try to download ballPic into the cache directory and then call show with the file or null.
 * The lifecycle callbacks keep active and currentActivity current, so a pending ball is shown on
 * each resumed activity and hidden on pause. Notification taps and handleClickInfo share
 * clickIntent.
 */
package com.lorvebex.sea;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixnetec.sdk.WxgzHelper;
import com.ixnetec.sdk.entity.StrategyBean;
import com.ixnetec.sdk.ui.CustomDialogActivity;
import com.wangsu.muf.plugin.ModuleAnnotation;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;

/**
 * 服务器策略的展示：msgStyle 1 对话框、2 Toast、3 通知、4 悬浮球；点击时打开 openUrl 或启动 appPackage/appClass
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ProtectionState implements Application.ActivityLifecycleCallbacks {
    public static final int STYLE_DIALOG = 1;
    public static final int STYLE_TOAST = 2;
    public static final int STYLE_NOTIFICATION = 3;
    public static final int STYLE_BALL = 4;
    /**
     * Set on every handleStrategy call. Toast, notification and unknown styles clear it at once
     * through reset. Dialog and ball styles leave it set, so onActivityResumed calls the floating
     * view's show on every resume until reset runs.
     */
    public boolean active;
    /**
     * Holds the last resumed activity, or null after it pauses; show passes it to the floating
     * view as is.
     */
    public Activity currentActivity;

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public static class Holder {
        public static final ProtectionState INSTANCE = new ProtectionState();
    }

    public void handleStrategy(final StrategyBean bean) {
        final Context context = WxgzHelper.getInstance().getContext();
        active = true;
        switch (bean.msgStyle) {
            case STYLE_TOAST:
                // A toastTime above 2 picks the long duration: 3 gives LENGTH_LONG, and 2 or less
                // gives LENGTH_SHORT.
                Toast.makeText(context, bean.toastContent, bean.toastTime > 2 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                reset();
                break;
            case STYLE_NOTIFICATION:
                notify(context, bean);
                reset();
                break;
            case STYLE_DIALOG:
            case STYLE_BALL:
                // With no image URL the download is skipped. A dialog still opens, but the ball
                // style shows nothing, because show needs a file for it.
                if (TextUtils.isEmpty(bean.ballPic)) {
                    show(context, bean, null);
                    break;
                }
                RequestParams params = new RequestParams(bean.ballPic);
                // The cache name comes from the URL's hashCode, so the same ballPic writes to the
                // same path on later strategies.
                params.setSaveFilePath(new File(context.getCacheDir(), "wxgz_" + bean.ballPic.hashCode()).getPath());
                x.http().get(params, new Callback.CommonCallback<File>() {
                    @Override
                    public void onSuccess(File file) {
                        show(context, bean, file);
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        show(context, bean, null);
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                    }

                    @Override
                    public void onFinished() {
                    }
                });
                break;
            default:
                reset();
                break;
        }
    }

    /** 对话框，或在当前页面显示悬浮球（没有图片时悬浮球不显示） */
    private void show(Context context, StrategyBean bean, File image) {
        if (bean.msgStyle == STYLE_DIALOG) {
            Intent intent = new Intent(context, CustomDialogActivity.class)
                    .putExtra(CustomDialogActivity.EXTRA_STRATEGY, bean).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (image != null) {
                intent.putExtra(CustomDialogActivity.EXTRA_IMAGE, image.getPath());
            }
            context.startActivity(intent);
        } else if (image != null) {
            FloatViewManager.InstanceHolder.INSTANCE.setStrategy(bean, image);
            FloatViewManager.InstanceHolder.INSTANCE.show(currentActivity);
        }
    }

    private void notify(Context context, StrategyBean bean) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification.Builder builder = new android.app.Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel. Creating a channel whose id already
            // exists changes nothing, so repeating this for each notification adds no extra
            // channels.
            nm.createNotificationChannel(new NotificationChannel("wxgz_strategy", "strategy", NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId("wxgz_strategy");
        }
        builder.setSmallIcon(context.getApplicationInfo().icon).setContentTitle(bean.notifyTitle)
                .setContentText(bean.notifyContent).setAutoCancel(true);
        Intent open = clickIntent(context, bean);
        // Without openUrl, or without a full appPackage/appClass pair, there is no content intent,
        // and a tap only dismisses the notification because auto-cancel is set.
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        // The id is bean.hashCode(), so a later strategy with the same hash replaces this
        // notification instead of adding another.
        nm.notify(bean.hashCode(), builder.build());
    }

    /** 点击动作：打开 openUrl，或启动 appPackage/appClass */
    public void handleClickInfo(StrategyBean info) {
        Context context = WxgzHelper.getInstance().getContext();
        Intent intent = info == null ? null : clickIntent(context, info);
        if (intent != null) {
            try {
                // The new-task flag lets the start succeed from a context that is not an Activity.
                // A missing target, such as an uninstalled appPackage, throws here and is logged.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                DebugLog.printError(e);
            }
        }
    }

    private static Intent clickIntent(Context context, StrategyBean info) {
        // openUrl takes priority. The app target is used only when openUrl is empty and both
        // appPackage and appClass are set; otherwise the result is null.
        if (!TextUtils.isEmpty(info.openUrl)) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(info.openUrl));
        }
        if (!TextUtils.isEmpty(info.appPackage) && !TextUtils.isEmpty(info.appClass)) {
            return new Intent().setClassName(info.appPackage, info.appClass);
        }
        return null;
    }

    public void reset() {
        active = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        if (active) {
            FloatViewManager.InstanceHolder.INSTANCE.show(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        FloatViewManager.InstanceHolder.INSTANCE.hide();
        // The reference is cleared only if it still points at the pausing activity, so an activity
        // that resumed in between is kept.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

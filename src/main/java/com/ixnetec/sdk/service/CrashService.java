/*
 * Foreground IntentService that uploads crash data away from the caller's thread. start packs the
 * JSON and URL into an intent and starts the service, as a foreground service on Android O and
 * later. onCreate creates the channel and promotes the service with startForeground.
 * onHandleIntent then runs on the IntentService worker thread, checks the action, and passes
 * non-empty JSON to Tracker.uploadCrash.
 */
package com.ixnetec.sdk.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.Tracker;
import com.ixnetec.sdk.WxgzHelper;

import java.util.Random;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CrashService extends IntentService {
    /**
     * Channel id and name used on Android O and later; creating a channel that already exists does
     * not fail, so onCreate can repeat the call.
     */
    public String channelId = "channelId22";
    public String channelName = "channelName22";
    public String crashBean;
    public String crashUrl;
    public CrashService() {
        super("CrashService");
    }
    public static void start(Context context, String url, String json, byte[] shot) {
        Intent intent = new Intent(context, CrashService.class);
        intent.setAction("com.ixnetec.crash.action");
        intent.putExtra("crashBean", json);
        intent.putExtra("crashUrl", url);
        intent.putExtra("crashBitmap", (byte[]) null);
        // On O and later, startForegroundService requires the service to call startForeground
        // shortly after it starts, and onCreate does this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

    }

    // 创建服务
    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan_simple = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(chan_simple);
        }
        Notification.Builder notification = new Notification.Builder(this);
        // nextInt(86869) yields 0 to 86868, so the id falls between 12121 and 98989 inclusive and
        // is never the zero that startForeground rejects.
        int notificationId = new Random().nextInt(86869) + 12121;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(channelId);
        }
        // The app's own icon is used as the small icon, because a notification without one cannot
        // be posted.
        notification.setSmallIcon(this.getApplicationContext().getApplicationInfo().icon);
        startForeground(notificationId, notification.build());
        // WxgzHelper receives the Application context before any intent reaches onHandleIntent.
        WxgzHelper.getInstance().setContext(getApplication());
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            // Only intents with the action set by start are processed. crashUrl may still be null
            // while crashBean is non-empty. IntentService handles intents one at a time, so the
            // two fields are overwritten for each intent.
            if ("com.ixnetec.crash.action".equals(action)) {
                crashBean = intent.getStringExtra("crashBean");
                crashUrl = intent.getStringExtra("crashUrl");
                if (!TextUtils.isEmpty(crashBean)) {
                    Tracker.uploadCrash(getApplicationContext(), crashUrl,crashBean);
                }
            }
        }
    }

}

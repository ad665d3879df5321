/*
 * Exercises the Wxgz SDK monitors inside the app under Robolectric. Each test gets a WxgzServer
 * from AppTestSupport.startWxgzServer, which reruns the application's onCreate and waits for the
 * start-up reports. The test then triggers one monitor and checks the JSON report the server
 * receives under that monitor's event id. Covered are crash and ANR uploads, hijack detection from
 * the running-task list, strategies shown as toast, notification, dialog or floating ball, URL and
 * account reports, the offline record queue, watched-file digests and location data. Several tests
 * read or set state of SDK classes directly, such as the handler chain, AnrMonitor,
 * HttpsCheckState.urls and FloatViewManager, and reset it themselves.
 */
package com.lorvebex.sea;

import static com.lorromex.aijiyuan.AppTestSupport.awaitReport;
import static com.lorromex.aijiyuan.AppTestSupport.settle;
import static com.lorromex.aijiyuan.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixnetec.sdk.Tracker;
import com.ixnetec.sdk.WxgzHelper;
import com.ixnetec.sdk.WxgzSdk;
import com.ixnetec.sdk.entity.Incident;
import com.ixnetec.sdk.entity.StrategyBean;
import com.ixnetec.sdk.receiver.StrategyReceiver;
import com.ixnetec.sdk.service.CrashService;
import com.ixnetec.sdk.service.OnResponseListener;
import com.ixnetec.sdk.stub.WxgzServer;
import com.ixnetec.sdk.ui.CustomDialogActivity;
import com.lorromex.aijiyuan.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.xutils.x;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class MonitorsTest {
    /**
     * Tests that stop and restart the server replace this field, so stopServer always stops the
     * one currently running.
     */
    private WxgzServer server;
    private Application app;

    @Before
    public void startApp() throws Exception {
        server = AppTestSupport.startWxgzServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Thrown by the swapped-in previous handler. It ends only the crashing thread, which the test
     * joins.
     */
    private static class Stop extends RuntimeException {
    }

    @Test
    public void uncaughtExceptionIsUploadedWithUserSteps() throws Exception {
        // A resumed activity gives the crash report a recorded onResume step in operationList.
        Robolectric.buildActivity(Activity.class).setup();
        // The app installs CrashHandler as the default uncaught-exception handler, and its
        // previousHandler holds the handler that was there before.
        CrashHandler handler = (CrashHandler) Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler platform = handler.previousHandler;
        handler.previousHandler = (t, e) -> {
            throw new Stop();
        };
        try {
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            crashing.join();
        } finally {
            // Restoring the saved handler in finally keeps the original chain for later tests,
            // even if the join fails.
            handler.previousHandler = platform;
        }
        // CrashHandler starts CrashService, but Robolectric only records the intent, so the test
        // creates the service and runs onHandleIntent on the same intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CrashService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(CrashService.class, started).create().get().onHandleIntent(started);
        // Event 16 carries crash reports. For an uncaught exception, logType is "4" and message is
        // the exception's text.
        WxgzServer.Report crash = awaitReport(server, 16);
        assertEquals("boom", crash.json.get("message").getAsString());
        assertEquals("4", crash.json.get("logType").getAsString());
        assertTrue(crash.json.getAsJsonArray("operationList").toString().contains("onResume"));
    }

    @Test
    public void anrTraceWritesTombstoneAndIsUploaded() throws Exception {
        AnrMonitor monitor = AnrMonitor.INSTANCE;
        monitor.lastReportTime = 0;
        File trace = File.createTempFile("traces", ".txt");
        try (FileWriter w = new FileWriter(trace)) {
            // The trace imitates a traces file for this process: its pid, the current time, its
            // process name and a blocked main thread. This lets the monitor pick it out as its own
            // ANR.
            w.write("----- pid " + monitor.pid + " at "
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " -----\n"
                    + "Cmd line: " + monitor.processName + "\n\"main\" prio=5 tid=1 Blocked\n"
                    + "  at com.example.Slow.wait(Slow.java:7)\n----- end " + monitor.pid + " -----\n");
        }
        AnrMonitor.reportAnr(monitor, trace.getPath());
        // A tombstone file with the .anr.xcrash suffix must appear in the monitor's logDir.
        File[] tombstones = new File(monitor.logDir).listFiles((d, n) -> n.endsWith(".anr.xcrash"));
        assertNotNull(tombstones);
        assertTrue(tombstones.length > 0);
        WxgzServer.Report anr = awaitReport(server, 16);
        // The ANR is uploaded under the same event 16, marked as exceptionClass ANR, and carries
        // the frame from the trace.
        assertEquals("ANR", anr.json.get("exceptionClass").getAsString());
        assertTrue(anr.json.get("stackTrace").getAsString().contains("com.example.Slow.wait"));
    }

    /**
     * Installs the package, with FLAG_SYSTEM when system is true, makes its activity the top
     * running task, and lists this process as the only one, with cached importance.
     */
    private void putOtherAppInFront(String pkg, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".FakeLogin");
        shadowOf(am).setTasks(Collections.singletonList(task));
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo();
        self.pid = android.os.Process.myPid();
        // IMPORTANCE_CACHED marks this process as no longer in the foreground while the other
        // app's activity is on top.
        self.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(self));
    }

    private void pauseAndWait() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // the other app's page covers ours: ours is paused, then stopped
        controller.pause().stop();
        // Main-looper time is advanced 3.6 seconds, so work posted with a delay after the stop can
        // run before the server is allowed to settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        settle(server);
    }

    @Test
    public void anotherAppInFrontIsReportedAsHijack() throws Exception {
        putOtherAppInFront("com.evil.overlay", false);
        pauseAndWait();
        // Event 26 is the hijack report. It names the app in front and the activity of ours that
        // was covered.
        WxgzServer.Report hijack = awaitReport(server, 26);
        assertEquals("com.evil.overlay", hijack.json.get("attackAppPackageName").getAsString());
        assertEquals(Activity.class.getName(), hijack.json.get("entrance").getAsString());
    }

    @Test
    public void whitelistedSystemOrOwnAppInFrontIsNotReported() throws Exception {
        // The three cases are an ordinary package from outside, a system package and this app's
        // own package. None of them may produce an event-26 report.
        for (String[] front : new String[][]{{"com.tencent.news", "false"}, {"com.android.settings", "true"},
                {app.getPackageName(), "false"}}) {
            putOtherAppInFront(front[0], Boolean.parseBoolean(front[1]));
            pauseAndWait();
        }
        assertTrue(server.reports(26).isEmpty());
    }

    private StrategyBean strategy(int style) {
        StrategyBean bean = new StrategyBean();
        bean.msgStyle = style;
        bean.msgContent = "请更新到最新版本";
        bean.toastContent = "检测到风险";
        bean.notifyTitle = "安全提醒";
        bean.notifyContent = "设备存在风险";
        bean.leftButton = new Incident();
        bean.leftButton.buttonName = "查看";
        bean.leftButton.clickInfo = new StrategyBean();
        bean.leftButton.clickInfo.openUrl = "https://news.garveto.com/safety";
        return bean;
    }

    private void send(StrategyBean bean) {
        // The receiver is called directly with the bean as the StrategyBean extra. Idling then
        // runs the UI work it posts.
        new StrategyReceiver().onReceive(app, new Intent(app, StrategyReceiver.class).putExtra("StrategyBean", bean));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void strategiesShowAsToastNotificationAndDialog() {
        send(strategy(ProtectionState.STYLE_TOAST));
        assertEquals("检测到风险", ShadowToast.getTextOfLatestToast());
        send(strategy(ProtectionState.STYLE_NOTIFICATION));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("安全提醒", notification.extras.getString("android.title"));
        // The notification uses the app's own icon as its small icon.
        assertEquals(com.garveto.news.shangcai.R.drawable.ic_app, notification.getSmallIcon().getResId());

        send(strategy(ProtectionState.STYLE_DIALOG));
        Intent dialogIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        CustomDialogActivity dialog = Robolectric.buildActivity(CustomDialogActivity.class, dialogIntent).setup().get();
        // The SDK's resources are reached through the binary name R$id of its R class.
        assertEquals("请更新到最新版本", ((TextView) dialog.findViewById(com.ixnetec.sdk.R$id.text)).getText());
        dialog.findViewById(com.ixnetec.sdk.R$id.btn_left).performClick();
        // The dialog's left button opens its strategy's openUrl.
        assertEquals("https://news.garveto.com/safety", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void ballStrategyFloatsItsPictureOverTheCurrentPageAndAClickOpensTheLink() throws Exception {
        // The news server serves the ball picture from the same base URL the app uses.
        com.lorromex.aijiyuan.stub.NewsApiServer news = AppTestSupport.startServer();
        try {
            ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
            StrategyBean ball = strategy(ProtectionState.STYLE_BALL);
            ball.ballPic = app.getString(com.garveto.news.shangcai.R.string.api_base_url) + "images/ball.png";
            send(ball);
            FloatViewManager manager = FloatViewManager.InstanceHolder.INSTANCE;
            // The picture loads asynchronously, and the float view only exists once it has loaded.
            waitFor(null, () -> manager.floatView != null);
            assertTrue(manager.floatView.getView().isAttachedToWindow());

            // a dialog strategy beside it: once its button is tapped, the ball is back on the page
            page.pause();
            send(strategy(ProtectionState.STYLE_DIALOG));
            ActivityController<CustomDialogActivity> dialog = Robolectric.buildActivity(CustomDialogActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup();
            dialog.get().findViewById(com.ixnetec.sdk.R$id.btn_left).performClick();
            // This pops the link intent started by the dialog button, so the later check reads the
            // intent started by the ball click.
            shadowOf(app).getNextStartedActivity();
            dialog.pause();
            // Pausing the dialog and resuming the page must attach the ball to the page again.
            page.resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(manager.floatView);
            assertTrue(manager.floatView.getView().isAttachedToWindow());
            manager.floatView.getView().performClick();
            assertEquals("https://news.garveto.com/safety", shadowOf(app).getNextStartedActivity().getDataString());
            // A click on the ball opens its link and removes the ball, leaving floatView null.
            assertTrue(manager.floatView == null);
            page.pause();
        } finally {
            news.stop();
        }
    }

    @Test
    public void strategyKeepsItsButtonsThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        strategy(ProtectionState.STYLE_DIALOG).writeToParcel(parcel, 0);
        // The parcel must be rewound to the start before CREATOR reads it back. The nested
        // leftButton and its clickInfo have to survive the round trip.
        parcel.setDataPosition(0);
        StrategyBean copy = StrategyBean.CREATOR.createFromParcel(parcel);
        assertEquals("查看", copy.leftButton.buttonName);
        assertEquals("https://news.garveto.com/safety", copy.leftButton.clickInfo.openUrl);
    }

    @Test
    public void dangerousUrlAndAccountAreReported() throws Exception {
        // HttpsCheckState.urls is static, so it is cleared before and after the test to keep
        // earlier or later tests from seeing its addresses.
        HttpsCheckState.urls.clear();
        WxgzSdk.setUrl("https://evil.example/pay");
        WxgzSdk.setUrl("https://m.garveto.com/");
        // updateSDKEnabled fetches the configuration again and runs the URL check. Only the first
        // of the two addresses may show up as dangerUrl in an event-33 report.
        Tracker.updateSDKEnabled();
        waitFor(null, () -> server.reports(33).toString().contains("\"dangerUrl\":\"https://evil.example/pay\""));
        WxgzSdk.setAccount("reader01");
        // setAccount sends the account under event 65.
        assertEquals("reader01", awaitReport(server, 65).json.get("account").getAsString());
        settle(server);
        assertTrue(!server.reports(33).toString().contains("m.garveto.com"));

        // an address the server lists is checked; once a later configuration drops it, it is checked no more
        server.config().getAsJsonArray("httpsUrls").add("https://old.example/");
        Tracker.updateSDKEnabled();
        waitFor(null, () -> server.reports(33).toString().contains("old.example"));
        server.config().add("httpsUrls", new JsonArray());
        Tracker.updateSDKEnabled();
        // Waits until the SDK's stored configuration has dropped the address before the next check
        // runs.
        waitFor(null, () -> !WxgzHelper.getInstance().getConfig().toString().contains("old.example"));
        settle(server);
        int dangerReports = server.reports(33).size();
        Tracker.updateSDKEnabled();
        settle(server);
        // The next check adds exactly one event-33 report. Its index is the old count, and that
        // report no longer mentions the dropped address.
        assertEquals(dangerReports + 1, server.reports(33).size());
        assertTrue(!server.reports(33).get(dangerReports).json.toString().contains("old.example"));
        HttpsCheckState.urls.clear();
        WxgzSdk.setAccount("");
    }

    @Test
    public void offlineQueueKeepsTwoRowsPerTypeAndSendsThem() throws Exception {
        // With the server stopped, records cannot be sent and are left in the database.
        server.stop();
        for (int i = 0; i < 3; i++) {
            x.task().start(new SaveRecordTask(SafeUtilsTestData.encrypted(i), 52, null) {
                @Override
                public void onFinished(CollectRecord record, OnResponseListener<String> listener) {
                }
            });
            settle(server);
        }
        // After three saves of type 52 while offline, two rows of that type remain.
        assertEquals(2, WxgzHelper.getDb().selector(CollectRecord.class).where("c_type", "=", 52).count());
        // Restarting reruns the application's onCreate against the new server before the next
        // record is saved.
        server = AppTestSupport.startWxgzServer();
        x.task().start(new SaveRecordTask(SafeUtilsTestData.encrypted(9), 52, null) {
            @Override
            public void onFinished(CollectRecord record, OnResponseListener<String> listener) {
            }
        });
        assertEquals("9", awaitReport(server, 52).json.get("n").getAsString());
        settle(server);
        // Once the server has received record 9 and gone quiet, one row of type 52 is left.
        assertEquals(1, WxgzHelper.getDb().selector(CollectRecord.class).where("c_type", "=", 52).count());
    }

    @Test
    public void watchedFileChangesAreReported() throws Exception {
        File watched = new File(app.getFilesDir(), "config.ini");
        File other = new File(app.getFilesDir(), "rules.ini");
        try (FileWriter w = new FileWriter(watched); FileWriter o = new FileWriter(other)) {
            w.write("mode=safe");
            o.write("allow=none");
        }
        JsonArray items = new JsonArray();
        items.add(watched.getPath());
        items.add(other.getPath());
        // The next configuration fetch lists both files as scanItems. The first scan then sends an
        // event-35 report.
        server.config().add("scanItems", items);
        Tracker.updateSDKEnabled();
        awaitReport(server, 35);
        settle(server);
        int reports = server.reports(35).size();
        Tracker.updateSDKEnabled();
        settle(server);
        // Unchanged files add no event-35 report.
        assertEquals(reports, server.reports(35).size());
        // the server lists the same files in another order: each is still compared with its own digest
        JsonArray reordered = new JsonArray();
        reordered.add(other.getPath());
        reordered.add(watched.getPath());
        server.config().add("scanItems", reordered);
        Tracker.updateSDKEnabled();
        settle(server);
        // Swapping the order of the list still adds no report, because each path is matched to its
        // own earlier digest.
        assertEquals(reports, server.reports(35).size());
        try (FileWriter w = new FileWriter(watched)) {
            w.write("mode=open");
        }
        Tracker.updateSDKEnabled();
        // After watched is rewritten, the next scan adds a report whose fileList starts with that
        // file's path.
        waitFor(null, () -> server.reports(35).size() > reports);
        assertEquals(watched.getPath(), server.reports(35).get(reports).json.getAsJsonArray("fileList").get(0)
                .getAsJsonObject().get("path").getAsString());
        // Removing scanItems keeps the watched files out of the configuration for later tests in
        // this run.
        server.config().remove("scanItems");
    }

    /** A location service that takes half a second to read its last fix, so reports already under way go first. */
    @Implements(android.location.LocationManager.class)
    public static class SlowLocationManager extends ShadowLocationManager {
        @Implementation
        @Override
        protected android.location.Location getLastKnownLocation(String provider) {
            // parkNanos blocks the calling thread for 500000000 ns, which is half a second.
            LockSupport.parkNanos(500_000_000L);
            return super.getLastKnownLocation(provider);
        }
    }

    @Test
    @Config(shadows = SlowLocationManager.class)
    public void locationGoesIntoBaseInfoAndImpossibleSpeedIsFlagged() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix(30.5, 114.3));
        // Restarting the server reruns onCreate after the permissions and GPS fix are set. The
        // first reports for events 10 and 11 must then carry that latitude and longitude.
        server.stop();
        server = AppTestSupport.startWxgzServer();
        for (int eventId : new int[]{10, 11}) {
            JsonObject first = server.reports(eventId).get(0).json;
            assertEquals("30.5", first.get("latitude").getAsString());
            assertEquals("114.3", first.get("longitude").getAsString());
        }

        LocationSpeedChecker checker = new LocationSpeedChecker();
        // A first reading on a new checker is never flagged.
        assertTrue(!checker.isSpeedAnomaly(app));
        Thread.sleep(1100);
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix(31.5, 114.3));
        // One degree of latitude is about 111 km. Moving that far in roughly 1.1 seconds is about
        // 100 km/s, so the second reading must be flagged.
        assertTrue(checker.isSpeedAnomaly(app));
    }

    private static android.location.Location fix(double lat, double lon) {
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Each fix is stamped with the current time, so two fixes taken 1.1 seconds apart differ
        // by that much in time.
        l.setTime(System.currentTimeMillis());
        return l;
    }
}

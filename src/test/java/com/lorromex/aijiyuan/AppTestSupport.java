package com.lorromex.aijiyuan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garveto.news.shangcai.R;
import com.ixnetec.sdk.WxgzHelper;
import com.ixnetec.sdk.stub.WxgzServer;
import com.lorromex.aijiyuan.stub.NewsApiServer;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the stand-in news server where the app's setting points, and waits for the app's answers. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static NewsApiServer startServer() throws Exception {
        NewsApiServer server = new NewsApiServer();
        server.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort());
        return server;
    }

    /**
     * Starts the stand-in Wxgz server where the app's manifest points the SDK, starts the app again, and waits
     * until the SDK has fetched its configuration and everything its start sends has arrived.
     */
    public static WxgzServer startWxgzServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString(WxgzHelper.META_SERVER_URL);
        WxgzServer server = new WxgzServer();
        server.start(Uri.parse(url).getPort());
        app.onCreate();
        waitFor(null, () -> !server.reports(11).isEmpty());
        settle(server);
        return server;
    }

    /** Runs the main looper until the Wxgz server has received nothing new for half a second. */
    public static void settle(WxgzServer server) throws InterruptedException {
        for (int quiet = 0, last = -1; quiet < 10; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            int received = server.getReports().size();
            quiet = received == last ? quiet + 1 : 0;
            last = received;
        }
    }

    /** The latest report with this event id, once the Wxgz server has one. */
    public static WxgzServer.Report awaitReport(WxgzServer server, int eventId) throws InterruptedException {
        waitFor(null, () -> !server.reports(eventId).isEmpty());
        List<WxgzServer.Report> reports = server.reports(eventId);
        return reports.get(reports.size() - 1);
    }

    /** Runs the main looper until the condition holds, laying out the given view on each turn. */
    public static void waitFor(View root, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (root != null) {
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 1080, 1920);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("the app did not get there in time");
    }

    /** A finger on the view: down at its middle, moved by dy pixels in steps while the app runs, then lifted. */
    public static void drag(View view, int dy) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 20; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + dy * step / 20f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** The first view with this id whose text is shown, depth first. */
    public static View find(View root, int id, int index) {
        int[] seen = {0};
        return find(root, id, index, seen);
    }

    private static View find(View view, int id, int index, int[] seen) {
        if (view.getId() == id && seen[0]++ == index) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id, index, seen);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Tests how the listener's hooks on system services handle sensitive calls. Before each test,
 * startApp puts a real package manager into ActivityThread, empties the listener's list of
 * installed hooks and restarts the app, which must leave a PackageManagerHook proxy in that slot.
 * The first test checks that a call made from a listed SDK's package is reported under event 47
 * and still gets the real answer. It also checks that neither a call from test code nor a call
 * made after the server switches the SDK off adds a report. The second test drives four hooks
 * directly over a fake service and checks which methods produce a report.
 */
package com.lorvebex.sea;

import static com.lorromex.aijiyuan.AppTestSupport.awaitReport;
import static com.lorromex.aijiyuan.AppTestSupport.settle;
import static com.lorromex.aijiyuan.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.bytedance.sdk.openadsdk.AdProbe;
import com.ixnetec.sdk.Tracker;
import com.ixnetec.sdk.WxgzHelper;
import com.ixnetec.sdk.stub.WxgzServer;
import com.lorromex.aijiyuan.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RiskyListenerTest {
    /**
     * Fake report server, started anew in startApp and stopped in stopServer; the tests read its
     * reports back by event number.
     */
    private WxgzServer server;
    private Application app;

    /** A service interface with one sensitive method of each hooked service and one harmless method. */
    public interface FakeService {
        /**
         * The methods take no arguments, unlike the service methods they are named after; the
         * second test looks each one up by name alone and hands it to a hook.
         */
        String getApplicationInfo();

        String connectDevice();

        String createProjection();

        String getDeviceId();

        /**
         * Every hook in the second test gets this method as its harmless case, which must reach
         * the real object and produce no report.
         */
        String getNetworkType();
    }

    @Before
    public void startApp() throws Exception {
        server = AppTestSupport.startWxgzServer();
        app = RuntimeEnvironment.getApplication();
        // on a device ActivityThread keeps its package manager in sPackageManager; Robolectric leaves it empty
        Class<?> activityThread = Class.forName("android.app.ActivityThread");
        // The slot must hold a package manager before app.onCreate() runs, since the first test
        // expects a proxy to have replaced it by then.
        Field field = activityThread.getDeclaredField("sPackageManager");
        field.setAccessible(true);
        field.set(null, activityThread.getMethod("getPackageManager").invoke(null));
        // this test's app is a fresh process: the listener has installed no hook in it yet
        Field installed = RiskyListener.class.getDeclaredField("installed");
        // Emptying the list clears hooks recorded by an earlier test in the same JVM, so the
        // restart below records the hook again.
        installed.setAccessible(true);
        ((List<?>) installed.get(RiskyListener.getInstance())).clear();
        // the next start works from the saved configuration, so the listener is installed at once
        app.onCreate();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void listedSdkReadingAppInfoIsReportedAndGetsTheRealAnswer() throws Exception {
        Field field = Class.forName("android.app.ActivityThread").getDeclaredField("sPackageManager");
        field.setAccessible(true);
        Object packageManager = field.get(null);
        // Fails unless startApp left the hook's proxy in place of the real package manager.
        assertTrue(Proxy.getInvocationHandler(packageManager) instanceof PackageManagerHook);

        // The call goes through AdProbe, which lives in the com.bytedance.sdk.openadsdk package;
        // the report must name that package as its sdkPackage.
        ApplicationInfo info = (ApplicationInfo) AdProbe.invoke(packageManager, "getApplicationInfo",
                app.getPackageName(), 0L, 0);
        assertEquals(app.getPackageName(), info.packageName);
        WxgzServer.Report report = awaitReport(server, 47);
        assertEquals("com.bytedance.sdk.openadsdk", report.json.get("sdkPackage").getAsString());
        assertEquals("appList", report.json.get("apiType").getAsString());
        assertEquals("getApplicationInfo", report.json.get("apiName").getAsString());

        // The same method called by reflection from test code, whose package is not that SDK's,
        // must not add a second report.
        Method getApplicationInfo = packageManager.getClass().getMethod("getApplicationInfo", String.class, long.class, int.class);
        getApplicationInfo.invoke(packageManager, app.getPackageName(), 0L, 0);
        settle(server);
        // The count is taken after settle rather than waited for, because the expected outcome is
        // that it stays at 1.
        assertEquals(1, server.reports(47).size());

        // the server switches the SDK off: a listed SDK's call is no longer reported
        server.config().addProperty("enabled", false);
        Tracker.updateSDKEnabled();
        // Waits until the helper sees the new configuration; otherwise the call below could still
        // be reported under the old one.
        waitFor(null, () -> !WxgzHelper.getInstance().isSdkEnabled());
        AdProbe.invoke(packageManager, "getApplicationInfo", app.getPackageName(), 0L, 0);
        settle(server);
        assertEquals(1, server.reports(47).size());
    }

    @Test
    public void eachServiceRoutesItsSensitiveMethodsAndPassesOthersThrough() throws Throwable {
        FakeService real = (FakeService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{FakeService.class}, (p, m, a) -> "real " + m.getName());
        PluginInvocationHandler[] hooks = {new PackageManagerHook(app), new CameraServiceHelper(app),
                new MediaProjectionProvider(app), new TelephonyServiceHook(app)};
        // Row i pairs hooks[i] with its sensitive method and the apiType its report must carry.
        String[][] sensitive = {{"getApplicationInfo", "appList"}, {"connectDevice", "camera"},
                {"createProjection", "screenCapture"}, {"getDeviceId", "deviceInfo"}};
        for (int i = 0; i < hooks.length; i++) {
            hooks[i].originalObject = real;
            Method method = FakeService.class.getMethod(sensitive[i][0]);
            assertEquals("real " + sensitive[i][0], AdProbe.call(hooks[i], method));
            // A copy of the expected count that is effectively final, so the lambda below may
            // capture it; after hook i there should be i + 1 reports.
            int sent = i + 1;
            waitFor(null, () -> server.reports(47).size() == sent);
            // Reading report i assumes the reports arrive in the order the hooks were called.
            assertEquals(sensitive[i][1], server.reports(47).get(i).json.get("apiType").getAsString());
            assertEquals("real getNetworkType", AdProbe.call(hooks[i], FakeService.class.getMethod("getNetworkType")));
        }
        settle(server);
        // A total of four shows that none of the four getNetworkType calls was reported.
        assertEquals(4, server.reports(47).size());
    }
}

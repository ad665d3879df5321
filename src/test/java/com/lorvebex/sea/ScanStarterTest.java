/*
 * Tests the SDK's device checks: the ones that run at startup, and each check run again through
 * ScanStarter after a test has staged a condition. Conditions are set through Robolectric shadows,
 * JVM system properties, installed fake packages or the fake server's configuration. Each test
 * then waits for the report under that check's event number and inspects its JSON fields. Tests
 * that change the server configuration call Tracker.updateSDKEnabled() and wait until the helper
 * shows the change before scanning. State shared across the JVM, such as the signature and system
 * properties, is restored in finally blocks.
 */
package com.lorvebex.sea;

import static com.lorromex.aijiyuan.AppTestSupport.awaitReport;
import static com.lorromex.aijiyuan.AppTestSupport.settle;
import static com.lorromex.aijiyuan.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.JsonPrimitive;
import com.ijm.drisk.DataCallBack;
import com.ijm.drisk.NativeTool;
import com.ixnetec.sdk.Tracker;
import com.ixnetec.sdk.WxgzHelper;
import com.ixnetec.sdk.WxgzSdk;
import com.ixnetec.sdk.helper.AttackDataCallback;
import com.ixnetec.sdk.stub.WxgzServer;
import com.lorromex.aijiyuan.AppTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;
import org.xutils.x;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScanStarterTest {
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

    /** Runs the SDK's checks again, as its start does once the configuration has arrived. */
    private void scanAgain() {
        // The null argument is passed as it stands; run is called directly on the test thread
        // rather than being handed to a new thread.
        new ScanStarter(null).run();
    }

    @Test
    public void startupRunsEnabledChecks() {
        // Every assertion in this test reads state left by the host app's startup alone; the test
        // stages nothing.
        assertEquals("127.0.0.1", NativeTool.getHosts());
        assertTrue(NativeTool.getCallBack() instanceof AttackDataCallback);
        assertTrue(server.reports(27).get(0).json.getAsJsonArray("infoList").size() > 0);
        // Whether event 54 was reported must match DeviceInfo.isRooted() on this device.
        assertEquals(DeviceInfo.isRooted(), !server.reports(54).isEmpty());
        // These events are expected to stay empty on the default Robolectric device, for which
        // none of their conditions is staged.
        for (int clean : new int[]{36, 37, 41, 42, 62}) {
            assertTrue("event " + clean, server.reports(clean).isEmpty());
        }
    }

    @Test
    public void autographReportsAForeignSignature() throws Exception {
        // The test app's real signature is not 00:11:22:33, so the check should report a mismatch
        // that names the expected value.
        WxgzSdk.setSign("00:11:22:33");
        try {
            scanAgain();
            assertEquals("00:11:22:33", awaitReport(server, 38).json.get("expectedSign").getAsString());
        } finally {
            // Restored in finally so the setting does not carry into later tests that share the
            // static state.
            WxgzSdk.setSign("");
        }
    }

    @Test
    public void proxyIsReported() throws Exception {
        // The standard http.proxyHost and http.proxyPort properties apply to the whole JVM, so
        // they are cleared in finally.
        System.setProperty("http.proxyHost", "10.1.2.3");
        System.setProperty("http.proxyPort", "8888");
        try {
            scanAgain();
            assertEquals("10.1.2.3", awaitReport(server, 30).json.get("agentIP").getAsString());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void simulatorAndLowOsAreReported() throws Exception {
        // A fingerprint that starts with "generic" and release 6.0 together trigger two reports,
        // 39 and 43, from a single scan; Robolectric resets ShadowBuild between tests.
        ShadowBuild.setFingerprint("generic/sdk_phone_x86/generic_x86:6.0/MASTER/1:userdebug/test-keys");
        ShadowBuild.setVersionRelease("6.0");
        scanAgain();
        assertTrue(awaitReport(server, 39).json.get("fingerprint").getAsString().startsWith("generic"));
        assertEquals("6.0", awaitReport(server, 43).json.get("osVersion").getAsString());
    }

    @Test
    public void maliciousAndVirtualLocationAppsAreReported() throws Exception {
        // Both packages are installed before one scan; the first should appear in the apps list of
        // event 45, the second as the packageName of event 18.
        for (String pkg : new String[]{"com.sample.trojan", "com.lerist.fakelocation"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.versionName = "1.0";
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        scanAgain();
        assertEquals("com.sample.trojan", awaitReport(server, 45).json.getAsJsonArray("apps").get(0)
                .getAsJsonObject().get("packageName").getAsString());
        assertEquals("com.lerist.fakelocation", awaitReport(server, 18).json.get("packageName").getAsString());
    }

    @Test
    public void openWifiIsReported() throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connected network's BSSID matches the scan result below, which lets the check find
        // the SSID and capabilities of the current network.
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(wm).setConnectionInfo(info);
        ScanResult open = new ScanResult();
        open.SSID = "CafeFree";
        open.BSSID = "02:00:00:00:00:01";
        // The capabilities name no WEP, WPA or other security marker, which is what makes this
        // network open.
        open.capabilities = "[ESS]";
        shadowOf(wm).setScanResults(Collections.singletonList(open));
        scanAgain();
        assertEquals("CafeFree", awaitReport(server, 46).json.get("ssid").getAsString());
    }

    @Test
    public void maliciousProcessIsReported() throws Exception {
        // The test JVM runs from a java binary, so a process entry containing bin/java should
        // match it.
        server.config().getAsJsonArray("maliciousProcesses").add("bin/java");
        Tracker.updateSDKEnabled();
        // org.json escapes "/" as "\/" in toString(), so the Java literal matches the escaped
        // text, bin\/java, once the new configuration has arrived.
        waitFor(null, () -> WxgzHelper.getInstance().getConfig().toString().contains("bin\\/java"));
        x.task().start(new ProcessListTask());
        assertEquals("bin/java", awaitReport(server, 44).json.getAsJsonArray("processes").get(0).getAsString());
    }

    @Test
    public void nativeCallbackRoutesAttacks() throws Exception {
        DataCallBack callBack = NativeTool.getCallBack();
        // Two calls go to event 20 and the BYD_API_TYPE call goes to event 28; callbackXp(false)
        // is called too.
        callBack.callback(app, AttackType.SCREEN_JIECHI_TYPE.getKey(), new JSONObject().put("attackAppName", "s"));
        callBack.callback(app, AttackType.BYD_API_TYPE.getKey(), new JSONObject().put("api", "getImei"));
        callBack.callback(app, 12, new JSONObject().put("attackAppName", "evil"));
        callBack.callbackXp(false);
        assertEquals("getImei", awaitReport(server, 28).json.get("api").getAsString());
        waitFor(null, () -> server.reports(20).size() == 2);
        settle(server);
        // Exactly two reports after settle shows that neither the BYD call nor callbackXp(false)
        // added a third report under event 20.
        assertEquals(2, server.reports(20).size());
        // Each event 20 report must keep what set it apart: one has attackType 5, the other the
        // app name given with type 12.
        assertTrue(server.reports(20).toString().contains("\"attackType\":\"5\""));
        assertTrue(server.reports(20).toString().contains("\"attackAppName\":\"evil\""));
    }

    @Test
    public void switchedOffCheckDoesNotRun() throws Exception {
        server.config().getAsJsonArray("events").remove(new JsonPrimitive("/publicLog/phoneOsLow"));
        Tracker.updateSDKEnabled();
        // Waits until the removal is visible, so the scan below runs under the new configuration.
        waitFor(null, () -> !WxgzHelper.checkEvent("/publicLog/phoneOsLow"));
        // Release 5.1 would otherwise lead to an event 43 report, as release 6.0 does in
        // simulatorAndLowOsAreReported.
        ShadowBuild.setVersionRelease("5.1");
        scanAgain();
        settle(server);
        assertTrue(server.reports(43).isEmpty());
    }
}

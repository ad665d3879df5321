/*
 * Checks the reporting SDK against a local server that records reports by event id and serves the
 * SDK's config. The tests cover the launch report and config fetch, tampering checks on saved
 * return values, each Tracker upload, the key rules for user info and the per-event switch, and
 * privacy mode holding back collection until start. A new server runs for each test, and the
 * AppTestSupport helpers wait for a report with a given event id or settle pending traffic.
 * Uploads run in the background, so the assertions wait for reports instead of checking right
 * after each call.
 */
package com.ixnetec.sdk;

import static com.lorromex.aijiyuan.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.ijm.security.bean.BaseInfoAPP;
import com.ixnetec.sdk.entity.RequestCrashBean;
import com.ixnetec.sdk.service.OnResponseListener;
import com.ixnetec.sdk.stub.WxgzServer;
import com.lorromex.aijiyuan.AppTestSupport;
import com.lorvebex.sea.CrashRecord;
import com.lorvebex.sea.HijackReport;
import com.lorvebex.sea.ResourceFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WxgzSdkTest {
    private WxgzServer server;

    @Before
    public void startServer() throws Exception {
        server = AppTestSupport.startWxgzServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void settle() throws InterruptedException {
        AppTestSupport.settle(server);
    }

    private WxgzServer.Report awaitReport(int eventId) throws InterruptedException {
        return AppTestSupport.awaitReport(server, eventId);
    }

    @Test
    public void appStartReportsLaunchAndFetchesConfig() throws Exception {
        // The app's own start sends event 10 to appStart with its key and package. The config
        // fetch then appears as event 11, and the SDK is enabled afterwards.
        WxgzServer.Report start = awaitReport(10);
        assertEquals("/publicLog/appStart", start.path);
        assertEquals("ajy-news-key", start.json.get("appKey").getAsString());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                start.json.get("appPackageName").getAsString());
        assertFalse(server.reports(11).isEmpty());
        assertTrue(WxgzHelper.getInstance().isSdkEnabled());
    }

    @Test
    public void tamperedReturnValueIsReported() throws Exception {
        ArrayList<String> card = new ArrayList<>(Collections.singletonList("6222 0000"));
        // saveRetVar records the list's value. The first check under id 1 matches, the second sees
        // the changed element, and exactly one event 61 follows.
        WxgzSdk.saveRetVar(card);
        WxgzSdk.checkRetVar(card, 1);
        card.set(0, "6222 9999");
        WxgzSdk.checkRetVar(card, 1);
        JSONObject report = new JSONObject(awaitReport(61).json.toString());
        assertTrue(report.getString("tamperedFunction").contains("."));
        assertEquals(1, server.reports(61).size());

        WxgzSdk.saveRetVar(card);
        // An equal copy checked under id 2 produces an event 59 report with three steps.
        WxgzSdk.checkRetVar(new ArrayList<>(card), 2);
        assertEquals(3, awaitReport(59).json.getAsJsonArray("steps").size());
    }

    @Test
    public void trackerUploadsReachServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject attack = new JSONObject().put("attackAppPackageName", "com.evil")
                .put("step", "[{\"stepTime\":\"1\",\"stepTarget\":\"hooked\"}]");
        // The attack uploads are checked through events 20, 22 and 23. The step string is sent
        // parsed into a JSON array.
        Tracker.uploadAttach(7, attack);
        Tracker.uploadAttach(2, attack);
        Tracker.uploadAttach(5, attack);
        Tracker.uploadBydApi(8, new JSONObject().put("api", "getDeviceId"));
        BaseInfoAPP virus = new BaseInfoAPP();
        virus.packageName = "com.virus";
        virus.dangerActionStores = new ArrayList<>();
        virus.dangerActionStores.add(new com.ijm.security.bean.DangerActionBean());
        Tracker.uploadVirus(Collections.singletonList(virus));
        HijackReport hijack = new HijackReport();
        hijack.attackActivity = "com.evil.Fake";
        Tracker.uploadHijackedAttach(hijack);
        Tracker.imageHashCheckFailure();
        RequestCrashBean crash = new RequestCrashBean();
        crash.message = "boom";
        String crashUrl = WxgzHelper.getInstance().getPath() + "/publicLog/appCollapse";
        Tracker.uploadCrash(app, crashUrl, crash);
        // With ADB_ENABLED at 1, the sensitive-config report for event 31 must contain the entry
        // that waitFor matches, with state 1.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        Tracker.uploadSensitiveConfig();
        Tracker.uploadSpeed(2.5f, true);
        Tracker.uploadMethodTrace(Collections.singletonList(new CrashRecord()));
        Tracker.uploadMonitorFileList(Collections.singletonList(new ResourceFile()));
        Tracker.updateSDKEnabled();
        Tracker.appStart();

        assertEquals("com.evil", awaitReport(20).json.get("attackAppPackageName").getAsString());
        assertEquals("2", awaitReport(22).json.get("attackType").getAsString());
        assertEquals("hooked", awaitReport(23).json.getAsJsonArray("steps").get(0).getAsJsonObject()
                .get("stepTarget").getAsString());
        assertEquals("getDeviceId", awaitReport(28).json.get("api").getAsString());
        assertEquals("com.virus", awaitReport(19).json.getAsJsonArray("virusList").get(0).getAsJsonObject()
                .get("virusAppPackageName").getAsString());
        assertEquals("com.evil.Fake", awaitReport(26).json.get("attackActivity").getAsString());
        assertEquals("/publicLog/faceRecognition", awaitReport(59).path);
        assertEquals("boom", awaitReport(16).json.get("message").getAsString());
        waitFor(null, () -> server.reports(31).toString().contains("{\"name\":\"USB调试\",\"state\":\"1\"}"));
        assertEquals("2.5", awaitReport(25).json.get("speed").getAsString());
        // Only arrival is checked for the method trace and monitored file reports.
        awaitReport(34);
        awaitReport(35);
    }

    @Test
    public void userInfoKeysAndSwitch() throws Exception {
        List<String> answers = new ArrayList<>();
        OnResponseListener<String> listener = new OnResponseListener<String>() {
            public void onSuccess(int id, String response) { answers.add("ok " + id); }
            public void onError(int id, int code, String msg) { answers.add("error " + code); }
            public void onCancelled(int id) { }
            public void onFinished(int id) { }
        };
        HashMap<String, String> bad = new HashMap<>();
        bad.put("1name", "x");
        Tracker.uploadUserInfo(bad, listener);
        // The same rejected map with a null listener must not throw.
        Tracker.uploadUserInfo(bad, null);
        HashMap<String, String> good = new HashMap<>();
        good.put("user_name", "li");
        Tracker.uploadUserInfo(good, listener);
        waitFor(null, () -> answers.size() == 2);
        // The rejection comes first, with 10110, and the accepted upload answers with its event
        // id, 24.
        assertEquals("[error 10110, ok 24]", answers.toString());
        assertEquals("li", awaitReport(24).json.get("user_name").getAsString());
        // settle lets any late duplicate arrive, so the single-report count means something.
        settle();
        assertEquals(1, server.reports(24).size());

        // Removing the path from the served events list and refreshing turns the event off. The
        // next upload fails with 10199 before the call returns, since answers is read without
        // waiting.
        server.config().getAsJsonArray("events").remove(new com.google.gson.JsonPrimitive("/publicLog/userInfo"));
        Tracker.updateSDKEnabled();
        waitFor(null, () -> !WxgzHelper.checkEvent("/publicLog/userInfo"));
        Tracker.uploadUserInfo(good, listener);
        assertEquals("error 10199", answers.get(2));
    }

    @Test
    public void privacyModeHoldsCollectionUntilStart() throws Exception {
        // Privacy mode is set through a static call and reset in finally, so it cannot leak into
        // later tests.
        WxgzSdk.setPrivacyModel(true);
        try {
            assertFalse(WxgzHelper.checkEvent("/publicLog/appAttack"));
            WxgzSdk.initialize(RuntimeEnvironment.getApplication(), "privacy-key", "secret");
            settle();
            // Nothing is sent under the new key after initialize. start then enables collection,
            // and a report with that key must follow.
            assertFalse(sentWithKey("privacy-key"));
            WxgzSdk.start();
            assertTrue(WxgzHelper.checkEvent("/publicLog/appAttack"));
            waitFor(null, () -> sentWithKey("privacy-key"));
        } finally {
            WxgzSdk.setPrivacyModel(false);
        }
    }

    private boolean sentWithKey(String appKey) {
        // True once any recorded report carries the given appKey.
        for (WxgzServer.Report report : server.getReports()) {
            if (appKey.equals(report.json.get("appKey").getAsString())) {
                return true;
            }
        }
        return false;
    }
}

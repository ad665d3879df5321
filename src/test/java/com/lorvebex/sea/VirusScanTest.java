/*
 * Tests that apps installed on the device are scanned against a fake cloud and that the viruses
 * found are reported under event 19. Each fake app's APK is a small file with known text, and the
 * cloud's data is keyed by the MD5 of that text. The test installs the apps and adds cloud entries
 * first, and only then starts the report server. Every report that lists the infected app must
 * list exactly the two infected packages and never the ordinary one.
 */
package com.lorvebex.sea;

import static com.lorromex.aijiyuan.AppTestSupport.settle;
import static com.lorromex.aijiyuan.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.baidu.security.AvpTestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.baidu.security.stub.AvpCloudServer;
import com.baidu.security.util.Md5Utils;
import com.ixnetec.sdk.stub.WxgzServer;
import com.lorromex.aijiyuan.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class VirusScanTest {
    private WxgzServer server;
    private AvpCloudServer cloud;
    private Application app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before the cloud starts so that the scan state left by earlier tests is reset
        // first.
        AvpTestSupport.freshProcess(app);
        cloud = AvpTestSupport.startCloud(app);
    }

    @After
    public void stop() {
        // The server is not started in start(); each test starts it after staging its apps and
        // cloud data.
        server.stop();
        cloud.stop();
    }

    /**
     * Writes apkContent into a file in the cache directory and sets sourceDir to that file, so the
     * scanner reads these bytes as the package's APK.
     */
    private void install(String pkg, String apkContent) throws Exception {
        File apk = new File(app.getCacheDir(), pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(apkContent.getBytes(StandardCharsets.UTF_8));
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The virus reports that list this package. */
    private List<WxgzServer.Report> listing(String pkg) {
        // Quoting the name keeps, for example, com.sample.game from matching a longer name that
        // begins with it.
        return server.reports(19).stream().filter(r -> r.json.toString().contains("\"" + pkg + "\""))
                .collect(Collectors.toList());
    }

    @Test
    public void installedVirusIsFoundFromTheAppsStartAndReported() throws Exception {
        // The test expects the cloud to rate this content as a virus at level 4.
        install("com.sample.game", "acs-test-virus-1");
        install("com.sample.notes", "an ordinary app");
        // the cloud rates this one a virus but names no threat: it is listed all the same
        install("com.sample.tool", "a nameless threat");
        JsonObject nameless = new JsonObject();
        nameless.addProperty("level", "4");
        nameless.add("names", new JsonArray());
        // The entry is keyed by the MD5 of the same text that install wrote into com.sample.tool's
        // APK, so the cloud lookup for that file finds it.
        cloud.data().getAsJsonObject("viruses").add(Md5Utils.md5String("a nameless threat"), nameless);
        // Started only after all three apps and the cloud entry are in place, so a scan started
        // from here sees all of them.
        server = AppTestSupport.startWxgzServer();
        // the test starts the SDK twice (the host's start and this one), so either scan may report
        waitFor(null, () -> !listing("com.sample.game").isEmpty());
        settle(server);
        // Every report that names the game is checked, not just the first, because either start's
        // scan may have sent it.
        for (WxgzServer.Report report : listing("com.sample.game")) {
            JsonArray virusList = report.json.getAsJsonArray("virusList");
            // Two entries: the game and the nameless tool, in that order; the ordinary app adds
            // none.
            assertEquals(2, virusList.size());
            JsonObject virus = virusList.get(0).getAsJsonObject();
            assertEquals("com.sample.game", virus.get("virusAppPackageName").getAsString());
            assertEquals("4", virus.get("virusAppLevel").getAsString());
            assertEquals("com.sample.tool", virusList.get(1).getAsJsonObject().get("virusAppPackageName").getAsString());
        }
        // the ordinary app is not listed
        assertTrue(listing("com.sample.notes").isEmpty());
    }
}

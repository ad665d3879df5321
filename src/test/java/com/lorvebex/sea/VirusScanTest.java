package com.lorvebex.sea;

import static com.lorromex.aijiyuan.AppTestSupport.settle;
import static com.lorromex.aijiyuan.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.baidu.security.AvpTestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.baidu.security.stub.AvpCloudServer;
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

@RunWith(RobolectricTestRunner.class)
public class VirusScanTest {
    private WxgzServer server;
    private AvpCloudServer cloud;
    private Application app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AvpTestSupport.freshProcess(app);
        cloud = AvpTestSupport.startCloud(app);
    }

    @After
    public void stop() {
        server.stop();
        cloud.stop();
    }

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

    @Test
    public void installedVirusIsFoundFromTheAppsStartAndReported() throws Exception {
        install("com.sample.game", "acs-test-virus-1");
        install("com.sample.notes", "an ordinary app");
        server = AppTestSupport.startWxgzServer();
        waitFor(null, () -> !server.reports(19).isEmpty());
        settle(server);
        assertEquals(1, server.reports(19).size());
        JsonArray virusList = server.reports(19).get(0).json.getAsJsonArray("virusList");
        // the ordinary app is not listed
        assertEquals(1, virusList.size());
        JsonObject virus = virusList.get(0).getAsJsonObject();
        assertEquals("com.sample.game", virus.get("virusAppPackageName").getAsString());
        assertEquals("4", virus.get("virusAppLevel").getAsString());
    }
}

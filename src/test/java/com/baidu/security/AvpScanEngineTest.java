/*
 * Exercises the engine interface that the factory hands out. The tests cover a scan that merges
 * engine verdicts, cancelling, the OS vulnerability check, the scheduled library update, sample
 * upload, loading with altered settings, and choosing native libraries by ABI. Before each test
 * the singletons are dropped, the local cloud server starts, and an engine is created from the
 * packaged settings and initialised. Scans run on their own thread and report to a listener that
 * completes a future, and the tests wait on it for at most 60 seconds.
 */
package com.baidu.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.baidu.security.avp.api.AvpScanEngineFactory;
import com.baidu.security.avp.api.IAvpScanEngine;
import com.baidu.security.avp.api.IAvpScanEngineFactoryListener;
import com.baidu.security.avp.api.IAvpScanEngineListener;
import com.baidu.security.avp.api.model.AvpScanResult;
import com.baidu.security.avp.api.service.AvpIntentService;
import com.baidu.security.stub.AvpCloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AvpScanEngineTest {
    private AvpCloudServer cloud;
    private Application app;
    private IAvpScanEngine engine;
    /** Each result's isSampleWanted() as the listener saw it in onAvpFinish. */
    private final List<Boolean> wantedAtFinish = new ArrayList<>();

    @Before
    public void createEngine() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AvpTestSupport.freshProcess(app);
        cloud = AvpTestSupport.startCloud(app);
        engine = create(null);
        engine.init(app, null, null);
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /**
     * Blocks until the factory reports success or failure, with failure turned into null. Tests
     * assert null for a load that must fail, and a factory that never calls back times out after
     * 10 seconds.
     */
    private IAvpScanEngine create(String config) throws Exception {
        CompletableFuture<IAvpScanEngine> created = new CompletableFuture<>();
        AvpScanEngineFactory.createAVPScanEngine(app, config, new IAvpScanEngineFactoryListener() {
            public void onAvpSdkLoadingStart() { }
            public void onAvpSdkLoadingSuccess(IAvpScanEngine e) { created.complete(e); }
            public void onAvpSdkLoadingFail() { created.complete(null); }
        });
        return created.get(10, TimeUnit.SECONDS);
    }

    private String file(String name, String content) throws Exception {
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return f.getPath();
    }

    /** Runs a scan; the listener may cancel it when it starts. */
    private CompletableFuture<List<AvpScanResult>> scan(List<String> paths, boolean cancelAtStart) {
        CompletableFuture<List<AvpScanResult>> done = new CompletableFuture<>();
        // startScan runs on a new thread so that a blocking call cannot hold up the test.
        // Cancelling inside onAvpStart means the engine must accept cancel from within its own
        // callback.
        new Thread(() -> engine.startScan(paths, new IAvpScanEngineListener() {
            public void onAvpStart() {
                if (cancelAtStart) {
                    engine.cancel();
                }
            }
            public void onAvpProgress(int i, int total, AvpScanResult r) { }
            public void onAvpFinish(List<AvpScanResult> list) {
                list.forEach(r -> wantedAtFinish.add(r.isSampleWanted()));
                done.complete(list);
            }
            // A cancelled scan completes with null, which is what cancelEndsTheScanWithOnAvpCancel
            // asserts.
            public void onAvpCancel() { done.complete(null); }
            public void onAvpEnd() { }
        })).start();
        return done;
    }

    @Test
    public void scanMergesTheEnginesVerdictsPerFile() throws Exception {
        // the cloud knows "hello" as a virus, the packaged local library knows "acs-test-virus-2"
        List<AvpScanResult> results = scan(Arrays.asList(file("a.apk", "hello"), file("b.apk", "acs-test-virus-2"),
                file("c.apk", "plain")), false).get(60, TimeUnit.SECONDS);
        // Results are read by input index: the cloud verdict gives a.apk level 4, the local
        // library gives b.apk level 3, and the plain file stays below 2.
        assertEquals(4, results.get(0).getLevel());
        assertEquals(3, results.get(1).getLevel());
        assertTrue(results.get(2).getLevel() < 2);
        JSONObject json = new JSONObject(results.get(0).getJsonResult());
        assertTrue(json.has("apkmd5") && json.has("sha1"));
        assertFalse(cloud.requests("v3/security/scan").isEmpty());
    }

    @Test
    public void cancelEndsTheScanWithOnAvpCancel() throws Exception {
        assertEquals(null, scan(Collections.singletonList(file("a.apk", "hello")), true).get(60, TimeUnit.SECONDS));
    }

    @Test
    public void aCurrentOsHasNeitherFakeIdNorMasterKey() {
        assertTrue(engine.vulnScanOs().isEmpty());
    }

    @Test
    public void libraryUpdateFromTheAlarm() throws Exception {
        // the factory schedules the enterprise edition's update alarm for the library service
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // setUp's factory call scheduled this alarm. The PendingIntent's saved intent carries the
        // action the service will receive.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        Intent update = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AvpIntentService.ACTION_UPDATE_LOCAL_SCAN_LIBRARY, update.getAction());
        // onHandleIntent is called directly on the test thread, so the update has finished before
        // the assertions run.
        Robolectric.buildIntentService(AvpIntentService.class, update).create().get().onHandleIntent(update);
        assertFalse(cloud.requests("v1/security/upgrade").isEmpty());
        // After the update the engine reports the library name from the cloud data as its version.
        assertEquals(cloud.data().getAsJsonObject("library").get("name").getAsString(),
                engine.getLocalVirusLibraryVersion());
    }

    @Test
    public void wantedSampleIsUploaded() throws Exception {
        String sample = file("wanted.apk", "hello");
        scan(Arrays.asList(sample, file("plain.apk", "plain")), false).get(60, TimeUnit.SECONDS);
        // Only the cloud-flagged file is wanted, and the flags follow the order of the results.
        assertEquals(Arrays.asList(true, false), wantedAtFinish);
        engine.markUpload(sample);
        // The upload happens in the background, so the loop polls for up to about 10 seconds.
        for (int i = 0; i < 200 && cloud.requests("v1/security/wanted/upload").isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertFalse(cloud.requests("v1/security/wanted/upload").isEmpty());
    }

    /** The packaged settings without one key, Base64-encoded as a caller passes them. */
    private String configWithout(String key) throws Exception {
        StringBuilder config = new StringBuilder();
        try (InputStream in = app.getAssets().open("avp_config.properties")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                // Drops every line that begins with key, including any longer key that shares that
                // prefix.
                if (!line.startsWith(key)) {
                    config.append(line).append('\n');
                }
            }
        }
        // NO_WRAP keeps the Base64 on one line, the form the factory accepts as a setting.
        return Base64.encodeToString(config.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void configWithoutAnImplementationFailsToLoad() throws Exception {
        // a setting that is not Base64 fails to load and is not kept: the next start reads the packaged one
        AvpTestSupport.freshProcess(app);
        // Each freshProcess also clears the factory's stored engine, so every create below really
        // loads again.
        assertEquals(null, create("not base64!"));
        AvpTestSupport.freshProcess(app);
        assertNotNull(create(null));
        // without the cloud cipher key the engine loads with its default cipher
        AvpTestSupport.freshProcess(app);
        assertNotNull(create(configWithout("avp_cloudscan_use_cec")));
        AvpTestSupport.freshProcess(app);
        // Without avp_scan_engine_impl the factory reports failure, and create returns null.
        assertEquals(null, create(configWithout("avp_scan_engine_impl")));
    }

    @Test
    public void x86DeviceGetsThe32BitLibraries() throws Exception {
        AvpTestSupport.freshProcess(app);
        // Set after freshProcess, which points nativeLibraryDir at lib/x86_64. This folder name is
        // what selects the ABI.
        app.getApplicationInfo().nativeLibraryDir = new File(app.getDataDir(), "lib/x86").getPath();
        File apk = new File(app.getCacheDir(), "app.apk");
        // The APK holds one libacs.so per ABI, each with its ABI name as content, so the extracted
        // file shows which entry was copied.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String abi : new String[]{"x86", "x86_64"}) {
                zip.putNextEntry(new ZipEntry("lib/" + abi + "/libacs.so"));
                zip.write(abi.getBytes(StandardCharsets.UTF_8));
            }
        }
        // sourceDir points at this APK, so the factory extracts the libraries from it.
        app.getApplicationInfo().sourceDir = apk.getPath();
        create(null);
        File lib = new File(app.getDir("avpSdkDir", Context.MODE_PRIVATE), "libacs.so");
        // x86 and not x86_64 proves that the entry matching lib/x86 was taken.
        assertEquals("x86", new String(java.nio.file.Files.readAllBytes(lib.toPath()), StandardCharsets.UTF_8));
    }
}

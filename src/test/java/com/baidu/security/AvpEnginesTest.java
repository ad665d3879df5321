/*
 * Drives the AVP engines one at a time against a local cloud server that listens on the port named
 * in the packaged settings. The engines covered are the local library scan, the cloud scan, the
 * feature-posting scan and the vulnerability scan, along with library updates, policy pulls,
 * heartbeat, exception reports and sample reports. Before each test the engine singletons are
 * dropped, the app context is initialised, and the factory runs once so the settings are applied
 * and the engine files unpacked. Callback-based scans complete a CompletableFuture that the test
 * waits on for at most 20 seconds, and background requests are polled for with waitFor. The server
 * serves canned data and logs requests by path, so tests can edit the answers first and then count
 * the requests and check their signatures.
 */
package com.baidu.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.baidu.security.avp.api.AvpScanEngineFactory;
import com.baidu.security.avp.api.IAvpScanEngine;
import com.baidu.security.avp.api.IAvpScanEngineFactoryListener;
import com.baidu.security.acs.AcsNative;
import com.baidu.security.avp.relay.ThrowableUploader;
import com.baidu.security.core.AppContext;
import com.baidu.security.engine.bde.BdeEngine;
import com.baidu.security.engine.cloud.CloudCallback;
import com.baidu.security.engine.cloud.model.CloudScanResult;
import com.baidu.security.engine.cloud.model.ThreatDes;
import com.baidu.security.engine.cloud.scan.CloudEngineImpl;
import com.baidu.security.engine.scan.BdeListener;
import com.baidu.security.engine.vuln.VulnScanEngine;
import com.baidu.security.policy.PolicyStore;
import com.baidu.security.policy.SecurityManager;
import com.baidu.security.sample.model.SampleVerifyInfo;
import com.baidu.security.sample.upload.SampleUploadManager;
import com.baidu.security.engine.scan.ScanCallback;
import com.baidu.security.engine.scan.acs.AcsEngine;
import com.baidu.security.engine.model.ScanResult2;
import com.baidu.security.stub.AvpCloudServer;
import com.baidu.security.util.Md5Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AvpEnginesTest {
    /**
     * Holds both the canned answers returned by data() and the request log. Tests change data()
     * before the engine asks for it.
     */
    private AvpCloudServer cloud;
    private Application app;

    @Before
    public void startCloud() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started before the singletons are reset and before the factory runs, so requests the
        // engines send while loading find the server already listening.
        cloud = AvpTestSupport.startCloud(app);
        AvpTestSupport.freshProcess(app);
        AppContext.init(app);
        // the factory applies the settings and unpacks the engine files, as the app's start does
        AvpScanEngineFactory.createAVPScanEngine(app, null, new IAvpScanEngineFactoryListener() {
            public void onAvpSdkLoadingStart() { }
            public void onAvpSdkLoadingSuccess(IAvpScanEngine engine) { }
            public void onAvpSdkLoadingFail() { }
        });
    }

    @After
    public void stopCloud() {
        // Stopped after every test so that the next test's server can bind the same port.
        cloud.stop();
    }

    /**
     * Writes into the cache directory, which is also the engines' working directory. Reusing a
     * name within one test overwrites the earlier content.
     */
    private File file(String name, String content) throws Exception {
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /**
     * Turns the callback scan into a blocking call. Finish completes the future with the results,
     * cancel completes it with null, and a scan that never ends throws TimeoutException after 20
     * seconds. Callers read the results by the index of each path in the input.
     */
    private List<ScanResult2> acsScan(List<String> paths, boolean useCache) throws Exception {
        CompletableFuture<List<ScanResult2>> done = new CompletableFuture<>();
        AcsEngine.getInstance().submitScan(paths, useCache, new ScanCallback() {
            public void onAcsStart() { }
            public void onAcsProgress(int total, int index, ScanResult2 result) { }
            public void onAcsFinish(List<ScanResult2> results) { done.complete(results); }
            public void onAcsCancel() { done.complete(null); }
            public void onAcsEnd() { }
        });
        return done.get(20, TimeUnit.SECONDS);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms intervals, about 10 seconds in all. It then asserts once
        // more, so a condition that never held fails the test instead of passing silently.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void localScanFindsALibraryVirusAndCachesTheVerdict() throws Exception {
        // Initialised with the same cache directory the test files are written to. The scan below
        // needs this to return true.
        assertTrue(AcsEngine.getInstance().initialize(1, app.getCacheDir().getAbsolutePath()));
        File virus = file("game.apk", "acs-test-virus-1");
        String clean = file("notes.txt", "nothing to see").getPath();
        List<ScanResult2> results = acsScan(Arrays.asList(virus.getPath(), clean), true);
        // Level 4 for the content that matches the packaged library's test signature, and level 1
        // for the plain text file.
        assertEquals(4, results.get(0).getLevel());
        assertTrue(results.get(0).getJsonResult().contains("Trojan.Android.AcsTest.a"));
        assertEquals(1, results.get(1).getLevel());
        // the cached verdict stands while the file is unchanged
        AcsNative.class.getMethod("acsRelease").invoke(new AcsNative());
        assertEquals(4, acsScan(Arrays.asList(virus.getPath()), true).get(0).getLevel());
    }

    @Test
    public void cloudScanAsksTheCloudAndDescribesTheThreat() throws Exception {
        String hello = file("hello.apk", "hello").getPath();
        CompletableFuture<List<CloudScanResult>> done = new CompletableFuture<>();
        // Created with new instead of taken from a singleton, so freshProcess does not need to
        // reset it.
        CloudEngineImpl cloudEngine = new CloudEngineImpl();
        // Only finish completes the future. A cancelled scan therefore leaves it pending and the
        // get below times out.
        cloudEngine.startScan(1, Arrays.asList(hello), false, new CloudCallback() {
            public void onCloudCancel() { }
            public void onCloudEnd() { }
            public void onCloudFinish(List<CloudScanResult> results) { done.complete(results); }
            public void onCloudStart() { }
        });
        // The cloud data rates the content hello as level 4, and the scan request has to be
        // signed.
        assertEquals(4, done.get(20, TimeUnit.SECONDS).get(0).getLevel());
        assertTrue(cloud.requests("v3/security/scan").get(0).signed);
        // The description must equal the server's threats entry for that name. Exactly one request
        // to the viruses endpoint may be made for the lookup.
        List<ThreatDes> details = cloudEngine.queryThreatInfo(Arrays.asList("Trojan.Android.Hello.a"), false);
        assertEquals(cloud.data().getAsJsonObject("threats").getAsJsonObject("Trojan.Android.Hello.a")
                .get("description").getAsString(), details.get(0).getDescription());
        assertEquals(1, cloud.requests("v1/security/viruses").size());
    }

    @Test
    public void bdeScanChecksTheVersionAndPostsFeatures() throws Exception {
        // Initialised with the cache directory. The version check asserted below has to happen
        // exactly once across init and the scan.
        BdeEngine.getInstance().init(app.getCacheDir().getAbsolutePath());
        // the cloud answers an unreadable level for the first file: the verdict after it still counts
        File odd = file("odd.apk", "odd level");
        JsonObject oddVerdict = new JsonObject();
        oddVerdict.addProperty("level", "high");
        oddVerdict.add("names", new JsonArray());
        // The server keys verdicts by the file's MD5, so the entry can only be added after the
        // file is written and before the scan starts.
        cloud.data().getAsJsonObject("viruses").add(Md5Utils.md5File(odd), oddVerdict);
        // This ScanResult2 is the engine.scan.result type, not the engine.model type that the ACS
        // scans use.
        CompletableFuture<List<com.baidu.security.engine.scan.result.ScanResult2>> done = new CompletableFuture<>();
        BdeEngine.getInstance().startScan(Arrays.asList(odd.getPath(), file("bde.apk", "hello").getPath()), false, new BdeListener() {
            public void onBdeStart() { }
            public void onBdeEnd() { }
            public void onBdeCancel() { done.complete(null); }
            public void onBdeFinish(List<com.baidu.security.engine.scan.result.ScanResult2> results) { done.complete(results); }
        });
        // Looks the result up by path instead of index. The test says nothing about odd.apk's own
        // result, only that bde.apk still gets level 4 after it.
        assertTrue(done.get(20, TimeUnit.SECONDS).stream().anyMatch(r -> r.getPath().endsWith("bde.apk") && r.getLevel() == 4));
        assertEquals(1, cloud.requests("v1/bde/v").size());
        assertTrue(cloud.requests("v1/bde/scan").get(0).signed);
    }

    @Test
    public void masterKeyApkIsAVulnerability() throws Exception {
        File apk = new File(app.getCacheDir(), "twin.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(twinEntryZip());
        }
        VulnScanEngine vuln = VulnScanEngine.getInstance(app);
        // Loads libvuln.so from the avpSdkDir folder that the factory filled during setup.
        vuln.initScanner(new File(app.getDir("avpSdkDir", 0), "libvuln.so").getPath());
        // Two entries named classes.dex in one archive give MASTER_KEY. A one-byte text file scans
        // as SAFE.
        assertEquals(IAvpScanEngine.VULN_LEVLE_MASTER_KEY, vuln.scanApk(apk.getPath()));
        assertEquals(IAvpScanEngine.VULN_LEVLE_SAFE, vuln.scanApk(file("plain.txt", "x").getPath()));
    }

    /** A zip with two entries named classes.dex, written by hand (ZipOutputStream refuses duplicates). */
    private static byte[] twinEntryZip() throws Exception {
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        java.util.zip.ZipOutputStream a = new java.util.zip.ZipOutputStream(zip);
        a.putNextEntry(new java.util.zip.ZipEntry("classes.dex"));
        a.write(1);
        a.closeEntry();
        // classes.dey has the same length as classes.dex, so the byte rewrite below leaves every
        // offset and name-length field in the local and central headers correct.
        a.putNextEntry(new java.util.zip.ZipEntry("classes.dey"));
        a.write(2);
        a.closeEntry();
        a.close();
        byte[] bytes = zip.toByteArray();
        // ISO-8859-1 maps each byte to one char and back unchanged, so the round trip renames both
        // header copies of the second entry and touches nothing else. The CRC covers only the
        // entry data, so it stays valid.
        String text = new String(bytes, StandardCharsets.ISO_8859_1).replace("classes.dey", "classes.dex");
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void libraryUpdateLoadsTheNewLibraryOrSaysItIsLatest() throws Exception {
        // the engine's own first check finds the cloud's library no newer than the packaged one
        cloud.data().getAsJsonObject("library").addProperty("version", 1);
        AcsEngine acs = AcsEngine.getInstance();
        assertTrue(acs.initialize(1, app.getCacheDir().getAbsolutePath()));
        // Waiting for the engine's own first upgrade request keeps the version bump below from
        // racing with it.
        waitFor(() -> !cloud.requests("v1/security/upgrade").isEmpty());
        // Version 2 is newer than the packaged library, so the forced update fetches it.
        // Re-initialising then loads it, and a scan without the cache finds hello at level 4
        // locally.
        cloud.data().getAsJsonObject("library").addProperty("version", 2);
        assertEquals(IAvpScanEngine.UPDATE_SUCCESS, acs.updateLocalVirusLibrary(true));
        assertTrue(acs.initialize(1, app.getCacheDir().getAbsolutePath()));
        assertEquals(4, acsScan(Arrays.asList(file("hello2.apk", "hello").getPath()), false).get(0).getLevel());
        // A second forced update with the version still at 2 reports UPDATE_LATEST.
        assertEquals(IAvpScanEngine.UPDATE_LATEST, acs.updateLocalVirusLibrary(true));
    }

    @Test
    public void heartbeatAndPolicyReachTheCloud() throws Exception {
        SecurityManager security = SecurityManager.getInstance(app);
        // The speed report arrives without any call after getInstance, from the heartbeat alone.
        waitFor(() -> !cloud.requests("v1/security/report/speed").isEmpty());
        // the cloud's policy shows low risks too (filter mode 7; the default is 3)
        cloud.data().getAsJsonObject("policy").getAsJsonObject("ch_setting").addProperty("avscanfilter", "7");
        security.pullSecurityPolicy();
        // Read through a new PolicyStore, so the pulled value has to be stored and not only kept
        // by the manager.
        assertEquals(7, new PolicyStore(app).getScanFilterMode());
        assertTrue(cloud.requests("v1/security/upgrade").get(0).signed);
    }

    @Test
    public void exceptionsAndWantedSamplesAreSent() throws Exception {
        // off Wi-Fi the exception is kept; on Wi-Fi the kept ones are sent
        new ThrowableUploader().uploadAvpSdkThrowables("1.0.0", "1", new IllegalStateException("engine broke"));
        // No request is sent while the active network is not Wi-Fi.
        assertTrue(cloud.requests("v1/security/abnormal").isEmpty());
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Switches the shadowed active network to connected Wi-Fi. The next upload sends both the
        // kept exception and the new one, which makes two requests.
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        new ThrowableUploader().uploadAvpSdkThrowables("1.0.0", "1", new IllegalStateException("engine broke again"));
        assertEquals(2, cloud.requests("v1/security/abnormal").size());
        assertTrue(cloud.requests("v1/security/abnormal").get(0).body.contains("engine broke"));

        SampleVerifyInfo info = new SampleVerifyInfo();
        info.setMagicMd5("5d41402abc4b2a76b9719d911017c592");
        info.setVirusNames(Arrays.asList("Trojan.Android.Hello.a"));
        info.setFileLength("5");
        // verifySamples returns the hashes the cloud asks for, which here is the single sample
        // given.
        List<String> wanted = new SampleUploadManager().verifySamples(Arrays.asList(info), 0);
        assertEquals(Arrays.asList("5d41402abc4b2a76b9719d911017c592"), wanted);
    }

    @Test
    public void updateThatNeedsWifiWaitsOffWifi() throws Exception {
        // Marks the cloud's library as Wi-Fi only. A forced update off Wi-Fi then returns
        // UPDATE_WAIT_FOR_WIFI and never requests the archive.
        cloud.data().getAsJsonObject("library").addProperty("network_type", "1");
        AcsEngine acs = AcsEngine.getInstance();
        assertTrue(acs.initialize(1, app.getCacheDir().getAbsolutePath()));
        assertEquals(IAvpScanEngine.UPDATE_WAIT_FOR_WIFI, acs.updateLocalVirusLibrary(true));
        assertTrue(cloud.requests("library/20210601002.zip").isEmpty());
    }

    @Test
    public void localResultsAndScanFeedbackAreReportedOnce() throws Exception {
        assertTrue(AcsEngine.getInstance().initialize(1, app.getCacheDir().getAbsolutePath()));
        acsScan(Arrays.asList(file("game.apk", "acs-test-virus-1").getPath()), false);
        // the scan reports its local results itself; once sent they are not sent again
        waitFor(() -> cloud.requests("v1/security/report/speed").stream()
                .anyMatch(r -> r.body != null && r.body.contains("Trojan.Android.AcsTest.a")));
        // The pause gives a late duplicate report time to arrive before the count is taken.
        Thread.sleep(300);
        // An explicit speed report after the automatic one must not resend results already sent,
        // so the count below stays at 1.
        new com.baidu.security.engine.cloud.LibUpdater().reportCloudSpeed();
        assertEquals(1, cloud.requests("v1/security/report/speed").stream()
                .filter(r -> r.body != null && r.body.contains("Trojan.Android.AcsTest.a")).count());

        // 51 shown results go in two batches, each result once
        List<com.baidu.security.avp.api.model.AvpScanResult> shownResults = new java.util.ArrayList<>();
        // Every result file has the cloud-flagged content and level 4.
        for (int i = 0; i < 51; i++) {
            com.baidu.security.avp.api.model.AvpScanResult shown = new com.baidu.security.avp.api.model.AvpScanResult();
            shown.setPath(file("shown" + i + ".apk", "hello").getPath());
            shown.setLevel(4);
            shownResults.add(shown);
        }
        new com.baidu.security.avp.relay.AvpRelay().uploadShowResults(shownResults, "2");
        assertEquals(51, cloud.requests("v1/security/report/speed").stream().filter(r -> r.body != null)
                .mapToInt(r -> r.body.split("scan_feedback", -1).length - 1).sum());
    }
}

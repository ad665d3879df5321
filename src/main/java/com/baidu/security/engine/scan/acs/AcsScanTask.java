/*
 * Runs one batch scan of a list of file paths on the engine's worker thread and reports start,
 * per-file progress, finish and end to a ScanCallback. For each path it either reuses a cached
 * result or calls the native scanner under the AcsNative class lock. It then builds a JSON
 * summary: rating, virus names, library and engine versions, and for APKs, hashes, version code
 * and install type. New results are saved to ScanCache in batches of 200 and once more at the end.
 * Cancellation is a volatile flag, checked before each native scan, after each file and in finish,
 * and it surfaces as InterruptedException.
 */
package com.baidu.security.engine.scan.acs;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.baidu.security.acs.AcsNative;
import com.baidu.security.acs.ThreatInfo;
import com.baidu.security.core.AppContext;
import com.baidu.security.engine.ScanConstants;
import com.baidu.security.engine.scan.ScanCallback;
import com.baidu.security.engine.scan.cache.ScanCache;
import com.baidu.security.engine.cloud2.AcsThreatInfo;
import com.baidu.security.engine.cloud.LibUpdater;
import com.baidu.security.engine.scan.config.EngineConfig;
import com.baidu.security.engine.model.ScanResult2;
import com.baidu.security.engine.model.ThreatInfoConverter;
import com.baidu.security.net.BackgroundExecutor;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AcsScanTask implements Comparable {
    /**
     * Volatile and set to null by cancel. Every callback checks it for null first.
     */
    volatile private ScanCallback listener;
    private boolean useCache;
    private List<String> paths = null;
    private AcsNative acsNative;
    private long startTime;
    private ScanCache resultCache;
    /**
     * This task's creation number from taskCounter, used as the queue priority: the first task
     * gets 0, and lower numbers run first.
     */
    private int index = 0;
    private static int taskCounter = 0;
    /**
     * Set only by cancel; once true, the next check throws InterruptedException.
     */
    volatile private boolean canceled;
    private com.baidu.security.engine.acs.config.EngineConfig localLibrary;
    /**
     * Every file's result, cached or new, handed to onAcsFinish.
     */
    private List<ScanResult2> results;
    /**
     * Only newly scanned results that have not yet been saved to the cache.
     */
    private List<ScanResult2> pendingResults;

    /**
     * Keeps the caller's list, not a copy, and reads it later on the worker thread.
     */
    public AcsScanTask(AcsNative acsNative, List<String> paths, boolean useCache, ScanCallback listener) {
        super();
        this.useCache = useCache;
        this.paths = paths;
        this.listener = listener;
        this.acsNative = acsNative;
        resultCache = ScanCache.getInstance();
        index = taskCounter++;
        localLibrary = new com.baidu.security.engine.acs.config.EngineConfig(AppContext.getContext());
        results = new ArrayList<ScanResult2>();
        pendingResults = new ArrayList<ScanResult2>();
    }

    public void scanAll() throws InterruptedException {
        Logger.logInfo(EngineConfig.avpSdkName, " acs local scan is used cache : " + useCache);

        startTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onAcsStart();
        }

        // A null or empty list goes straight to finish, so the listener still gets onAcsFinish
        // with an empty list, then onAcsEnd.
        if (paths == null || paths.size() == 0) {
            finish();
            return;
        }

        // The loop runs one step past the last index so the extra step calls finish. With 3 paths,
        // indexes 0, 1 and 2 are scanned and index 3 finishes. A cancel seen at the top of any
        // step also goes to finish, which then throws.
        for (int nextIndex = 0; nextIndex <= paths.size(); nextIndex++) {
            Logger.logInfo(EngineConfig.avpSdkName, " nextIndex " + nextIndex);
            if (nextIndex >= paths.size() || canceled) {
                finish();
                break;
            } else {
                String nextPath = paths.get(nextIndex);
                ScanResult2 result = null;
                // With useCache false every file is rescanned. Cache hits never enter
                // pendingResults, so they are not saved again.
                if (useCache) {
                    result = resultCache.getCachedResult(nextPath);
                }
                if (result == null) {
                    result = scanFile(nextPath);
                    pendingResults.add(result);
                    Logger.logInfo(EngineConfig.avpSdkName, " scan path : " + nextPath + " , size : " + pendingResults.size());
                    // Flushes every 200 new results. With 450 new scans, saves happen at 200 and
                    // 400, and finish saves the last 50.
                    if (pendingResults.size() != 0 && pendingResults.size() % 200 == 0) {
                        resultCache.saveResults(pendingResults);
                        pendingResults.clear();
                    }
                    Logger.logInfo(EngineConfig.avpSdkName, "acs engine scanAFile time  : " + (System.currentTimeMillis() - this.startTime));
                    // Reset after each new scan so the next log shows per-file time; cache hits do
                    // not reset it.
                    startTime = System.currentTimeMillis();
                } else {
                    Logger.logInfo(EngineConfig.avpSdkName, " acs scan, use cache result : " + result.toString());
                    Logger.logInfo(EngineConfig.avpSdkName, " acs scan, use cache jsonResult : " + result.getJsonResult().toString());
                }

                // Stamps the scanned path on every result, cached ones included.
                result.setPath(nextPath);
                results.add(result);
                // Locking on this pairs with the synchronized cancel, so progress never runs
                // alongside onAcsCancel and is never sent after a cancel. The index is zero-based
                // and the total is the list size.
                synchronized (this) {
                    if (canceled) {
                        throw new InterruptedException("user cancel exception");
                    }
                    if (listener != null) {
                        listener.onAcsProgress(paths.size(), nextIndex, result);
                    }
                }
            }

        }
        Logger.logInfo(EngineConfig.avpSdkName, "acs engine scanAFile end time  : " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Does not stop a native scan already running; the flag is seen at the next check. Clearing
     * the listener makes onAcsCancel the last callback this task sends.
     */
    public synchronized void cancel() {
        Logger.logInfo(EngineConfig.avpSdkName, "acsScanTask cancelTask isCanceled : " + canceled);
        canceled = true;
        if (listener != null) {
            listener.onAcsCancel();
            listener = null;
        }
    }

    /**
     * Saves the remaining new results even for a cancelled task, before the cancel check throws.
     * On normal completion it sends onAcsFinish with every result, then onAcsEnd, and when online
     * runs the cloud speed report on the background executor.
     */
    public void finish() throws InterruptedException {
        Logger.logInfo(EngineConfig.avpSdkName, " endTask time resultsForTask size : " + pendingResults.size());
        resultCache.saveResults(pendingResults);
        synchronized (this) {
            if (canceled) {
                throw new InterruptedException("user cancel exception");
            }
            if (listener != null) {
                listener.onAcsFinish(results);
                listener.onAcsEnd();

                if (NetworkUtils.isNetworkAvailable(AppContext.getContext())) {
                    // run in background thread
                    BackgroundExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            new LibUpdater().reportCloudSpeed();
                        }
                    });
                }
            }
        }


    }

    @Override
    public int compareTo(Object another) {

        return compareIndex((AcsScanTask) another);

    }


    /**
     * A path that does not exist skips the native scan, and its JSON gets rating 1. An
     * UnsatisfiedLinkError leaves scanResult null, which is handled like a clean file.
     */
    public ScanResult2 scanFile(String path) throws InterruptedException {
        ThreatInfo[] scanResult;
        scanResult = null;
        if ((path != null) && new File(path).exists()) {
            synchronized (AcsNative.class) {
                try {
                    // Checked inside the lock, so a task cancelled while waiting on another
                    // thread's native call never starts a new scan.
                    if (canceled)
                        throw new InterruptedException("user cancel exception");
                    long scanStart = System.currentTimeMillis();
                    acsNative.acsInitialize(AppContext.getContext().getCacheDir().getAbsolutePath());
                    acsNative.acsCertValidate();
                    scanResult = acsNative.acsScan(path);
                    long useTime = System.currentTimeMillis() - scanStart;
                    Logger.logInfo(EngineConfig.avpSdkName, "acs engine scanAFile local use time  : " + useTime);
                    // Scans longer than one second get an extra warning log with the path.
                    if (useTime > 1000) {
                        Logger.logInfo(EngineConfig.avpSdkName, "acs engine scanAFile local use warning time  : " + useTime + " , path :  " + path);
                    }
                } catch (UnsatisfiedLinkError error) {
                    error.printStackTrace();
                }

            }
            // A non-empty threat array is also converted into AcsThreatInfo objects carried on the
            // result. A null or empty array yields a result with only the JSON.
            if (scanResult != null && scanResult.length != 0) {
                Logger.logInfo(EngineConfig.avpSdkName, " scanAFile scanResult.length : " + scanResult.length + " ; path : " + path);
                Logger.logInfo(EngineConfig.avpSdkName, " scanAFile scanResult : " + Arrays.toString(scanResult));
                ArrayList<AcsThreatInfo> onlineThreats = new ArrayList<AcsThreatInfo>();
                for (ThreatInfo threat : scanResult) {
                    onlineThreats.add(ThreatInfoConverter.toAcsThreatInfo(threat));
                }
                return new ScanResult2(path, onlineThreats, buildResultJson(path, scanResult));
            }
            return new ScanResult2(path, buildResultJson(path, scanResult));
        }
        return new ScanResult2(path, buildResultJson(path, null));
    }

    /**
     * Task 2 against task 5 returns -1, so the priority queue hands out the older task first. A
     * null argument counts as equal.
     */
    public int compareIndex(AcsScanTask task) {
        int result = 0;
        if (task == null) {
            return result;
        }
        if (this.index > task.index)
            result = 1;
        else if (this.index < task.index)
            result = -1;
        return result;
    }

    /**
     * The rating is the highest threat rating, starting from 1. For threats rated 2 and 4 the JSON
     * gets rating "4" and both non-empty names. Any other maximum falls to "1" with no virus_name.
     * A JSONException stops filling, but whatever was already put is still returned.
     */
    private String buildResultJson(String path, ThreatInfo[] threatInfo) {

        JSONObject object = new JSONObject();

        try {
            int rating = 1;
            if (threatInfo != null) {
                for (ThreatInfo threat : threatInfo) {
                    if (threat.rating > rating) {
                        rating = threat.rating;
                    }
                }
            }

            PackageManager pm = AppContext.getContext().getPackageManager();

            object.put("sig_id", localLibrary.getCurrentScanLibVersionName());

            String engineVersionName = "";
            String currentScanEngineVersion = localLibrary.getCurrentScanEngineVersion();
            if (!TextUtils.isEmpty(currentScanEngineVersion)) {
                // Takes the first space-separated word, and only when there are at least two
                // words. So "3.1 build" gives 3.1, while a single-word version leaves
                // engine_version empty.
                String[] engines = currentScanEngineVersion.split(" ");
                if (engines != null && engines.length > 1) {
                    engineVersionName = engines[0];
                }
            }
            object.put("engine_version", engineVersionName);
            if (threatInfo == null) {
                object.put("rating", "1");
            } else if (rating == 4) {
                object.put("rating", "4");
                JSONArray array = buildVirusNameArray(threatInfo);
                object.put("virus_name", array);
            } else if (rating == 3) {
                object.put("rating", "3");
                JSONArray array = buildVirusNameArray(threatInfo);
                object.put("virus_name", array);
            } else if (rating == 2) {
                object.put("rating", "2");
                JSONArray array = buildVirusNameArray(threatInfo);
                object.put("virus_name", array);
            } else {
                object.put("rating", "1");
            }

            // APKs are recognised only by a case-sensitive .apk suffix.
            if (path.endsWith(".apk")) {

                object.put("type", ScanConstants.TYPE_APK);
                object.put("from", "3");
                String apkmd5 = Md5Utils.md5File(new File(path));
                object.put("apkmd5", apkmd5);

                // The key lookup is a native call, so it takes the same lock and re-initialisation
                // as scanning. Only entries 0, 1 and 4 of the returned array are used.
                synchronized (AcsNative.class) {
                    acsNative.acsInitialize(AppContext.getContext().getCacheDir().getAbsolutePath());
                    acsNative.acsCertValidate();
                    String[] magicKey = acsNative.cecGet5Keys(path);
                    if (magicKey != null) {
                        object.put("magic_md5", "" + magicKey[0]);
                        object.put("sha1", "" + magicKey[1]);
                        object.put("vcode", "" + magicKey[4]);
                    }
                }

                PackageInfo packageArchiveInfo = pm.getPackageArchiveInfo(path, 0);
                // The package manager's version code is used only when the native keys supplied
                // none.
                if (TextUtils.isEmpty(object.optString("vcode"))) {
                    if (packageArchiveInfo != null) {
                        object.put("vcode", "" + packageArchiveInfo.versionCode);
                    }
                }

                // sub_type：系统应用、已安装的用户应用或其他
                if (packageArchiveInfo != null) {
                    try {
                        PackageInfo packageInfo = pm.getPackageInfo(packageArchiveInfo.packageName, 0);
                        if (packageInfo != null) {
                            // Only the installed copy at exactly this path counts as SYSTEM or
                            // USER. A same-package APK elsewhere, or an uninstalled package, is
                            // OTHER. If the archive cannot be parsed, sub_type is left out.
                            if (path.equals(packageInfo.applicationInfo.sourceDir)) {

                                if ((packageInfo.applicationInfo.flags
                                        & ApplicationInfo.FLAG_SYSTEM) != 0) {
                                    object.put("sub_type", ScanConstants.SUB_TYPE_SYSTEM);
                                } else {
                                    object.put("sub_type", ScanConstants.SUB_TYPE_USER);
                                }
                            } else {
                                object.put("sub_type", ScanConstants.SUB_TYPE_OTHER);
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        object.put("sub_type", ScanConstants.SUB_TYPE_OTHER);
                    }
                }

            } else {
                // Non-APK files get no hashes or version code and an empty sub_type.
                object.put("type", ScanConstants.TYPE_OTHER);
                object.put("sub_type", "");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.logInfo(EngineConfig.avpSdkName, " getAcsCloudSpeedJson path : " + path);
        Logger.logInfo(EngineConfig.avpSdkName, " getAcsCloudSpeedJson json : " + object.toString());
        return object.toString();

    }

    /**
     * Threats with empty names are skipped, so the array can be shorter than the input or empty.
     */
    private static JSONArray buildVirusNameArray(ThreatInfo[] threatInfo) {
        JSONArray array = new JSONArray();
        if (threatInfo != null) {
            for (ThreatInfo threat : threatInfo) {
                if (!TextUtils.isEmpty(threat.name)) {
                    array.put(threat.name);
                }
            }
        }
        return array;
    }


}

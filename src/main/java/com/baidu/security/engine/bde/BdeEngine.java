/*
 * Scans a list of file paths and reports one result list to a BdeListener. Paths with a result in
 * the path-keyed BdeCache reuse it. Other paths get a key from the native AcsNative layer and are
 * grouped into batches of at most 50. Each batch becomes one byte payload from
 * AcsNative.bdeExtract, which BdeApiClient sends over the network, and replies are matched back to
 * paths by that key. Paths without a usable reply get a level-0 result. init must run before
 * startScan, which relies on acsNative and dbPath. cancel sets a flag that the scan checks before
 * each native or network step, and the scan then stops by throwing InterruptedException.
 */
package com.baidu.security.engine.bde;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.baidu.security.acs.AcsNative;
import com.baidu.security.core.AppContext;
import com.baidu.security.engine.ScanConstants;
import com.baidu.security.engine.scan.config.EngineConfig;
import com.baidu.security.engine.scan.BdeListener;
import com.baidu.security.engine.scan.ScanStates;
import com.baidu.security.engine.scan.cache.BdeCache;
import com.baidu.security.engine.scan.config.BdeConfig;
import com.baidu.security.engine.scan.result.ScanResult2;
import com.baidu.security.engine.scan.network.BdeApiClient;
import com.baidu.security.engine.scan.network.ScanRequest;
import com.baidu.security.engine.scan.network.ThreatInfo2;
import com.baidu.security.engine.scan.network.VersionCheckRequest;
import com.baidu.security.engine.scan.config.ConfigStore;
import com.baidu.security.util.FileUtils;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二代引擎
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class BdeEngine implements ScanStates {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance to another thread.
     */
    private static volatile BdeEngine instance;

    /**
     * init sets STATE_IDLE, startScan moves to STATE_SCANNING, and finishScan or cancel return it
     * to STATE_IDLE.
     */
    private ScanState state = ScanState.STATE_NOT_WORKING;
    /**
     * Volatile so a cancel from another thread is seen by the scanning thread. Only init clears
     * it, so after a cancel each later scan throws at its first check until init runs again.
     */
    private volatile boolean cancelled;

    /**
     * Results are looked up here by file path. The cache is wiped whenever the server version
     * differs from the stored one.
     */
    private BdeCache resultCache = BdeCache.getInstance();

    /**
     * Created in init. Every use below holds the AcsNative.class lock and calls
     * acsInitialize(dbPath) and acsCertValidate first.
     */
    private AcsNative acsNative;
    private String dbPath;

    /**
     * Replaced by a new client for the version check and for each batch, so cancel closes
     * whichever request is currently in flight.
     */
    private BdeApiClient scanner;

    private volatile BdeListener callback;

    /**
     * Starts as all input paths, then loses the ones answered from cache or lacking a key; what
     * remains is sent to the server in batches.
     */
    private List<String> pendingPaths;
    /**
     * Collects results from cache, key-less paths, server replies and unanswered paths; handed to
     * onBdeFinish.
     */
    private List<ScanResult2> scanResults;

    /**
     * Holds the engine version last seen, which decides whether cached results are still valid.
     */
    private ConfigStore versionStore;

    /**
     * Used only for timing logs; reset after each logged phase.
     */
    private long startTime;


    private BdeEngine() {
        versionStore = new ConfigStore(AppContext.getContext());
    }

    /**
     * Double-checked locking: the unsynchronized check avoids locking once the instance exists,
     * and the second check stops two threads that both passed the first from each creating one.
     */
    public static BdeEngine getInstance() {
        if (instance == null) {
            synchronized (BdeEngine.class) {
                if (instance == null) {
                    instance = new BdeEngine();
                }
            }
        }
        return instance;
    }

    /**
     * Ends a scan. If cancelled it throws InterruptedException, unchecked through SneakyThrows.
     * Otherwise, with a listener present, it sets idle and calls onBdeFinish with the collected
     * results, then onBdeEnd. Holding this object's lock keeps cancel from running between these
     * steps.
     */
    @SneakyThrows
    private void finishScan() {
        synchronized (this) {
            if (cancelled) {
                throw new InterruptedException("user cancel exception");
            } else if (callback != null) {
                state = ScanState.STATE_IDLE;
                callback.onBdeFinish(scanResults);
                callback.onBdeEnd();
            }
        }
    }

    /**
     * Synchronized on the same monitor as finishScan, so a listener never gets both a finish and a
     * cancel for one scan. The listener is dropped after onBdeCancel, and the scanner field is
     * read into a local before being closed.
     */
    public synchronized void cancel() {
        cancelled = true;
        state = ScanState.STATE_IDLE;
        BdeApiClient scanner = this.scanner;
        if (scanner != null) {
            scanner.close();
        }
        if (callback != null) {
            callback.onBdeCancel();
            callback = null;
        }
    }

    /**
     * Makes a fresh AcsNative under the class lock shared by all native calls and stores the
     * database path used by every acsInitialize. It also clears a previous cancel. Always returns
     * true.
     */
    @SuppressWarnings("unused")
    public boolean init(String dbPath) {

        synchronized (AcsNative.class) {
            acsNative = new AcsNative();
        }

        this.dbPath = dbPath;

        state = ScanState.STATE_IDLE;
        cancelled = false;

        return true;

    }

    /**
     * Returns the threat names stored in a cached result's JSON under "virus_name". It returns
     * null when there is no cached result, when the JSON is empty, or when parsing fails. A clean
     * result stores "virus_name" as an empty string rather than an array, so getJSONArray throws,
     * the exception is logged, and null comes back for it too.
     */
    public List<String> queryVirusNamesByPath(String path) {

        ScanResult2 result = resultCache.loadResult(path);
        List<String> dangers = null;

        if (result != null) {
            String fileData = result.getJsonResult();
            if (!TextUtils.isEmpty(fileData)) {
                try {
                    JSONObject jsonObject = new JSONObject(fileData);
                    JSONArray jsonArray = jsonObject.getJSONArray("virus_name");

                    if (jsonArray != null) {
                        dangers = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            dangers.add(jsonArray.optString(i));
                        }
                    }
                } catch (JSONException e) {
                    FileUtils.logException(e);
                }
            }
        }
        Logger.logInfo(EngineConfig.avpSdkName, "queryVirusNamesByPath " + " from Bde,  path : " + path + " , virusNames : "
                + (dangers == null ? "" : dangers.toString()));

        return dangers;
    }

    /**
     * Null threat lists give an empty array; threats with an empty or null name are skipped.
     */
    private static JSONArray buildVirusArray(List<ThreatInfo2> threats) {
        JSONArray virusArray = new JSONArray();
        if (threats != null) {
            for (ThreatInfo2 threat : threats) {
                if (!TextUtils.isEmpty(threat.getName())) {
                    virusArray.put(threat.getName());
                }
            }
        }
        return virusArray;
    }

    /**
     * 构建结果Json
     *
     * @param key md5 key
     * @param result result数据
     */
    @SneakyThrows
    private String buildResultJson(String key, ScanResult2 result) {

        // Builds the JSON kept in ScanResult2. The rating is the highest of the result level and
        // all threat ratings; for example level 0 with threats rated 3 and 7 stores 7. "magic_md5"
        // holds the key passed in, which is empty for files that got no native key.
        JSONObject resultJson = new JSONObject();

        try {
            int rating = result.getLevel();

            // 处理恶意
            if (result.getThreatInfos() != null && result.getThreatInfos().size() > 0) {
                for (ThreatInfo2 threat : result.getThreatInfos()) {
                    if (threat.getRating() > rating) {
                        rating = threat.getRating();
                    }
                }
                resultJson.put("virus_name", buildVirusArray(result.getThreatInfos()));
            } else {
                // 安全
                resultJson.put("virus_name", "");
            }

            resultJson.put("rating", rating);
            resultJson.put("magic_md5", key);

            String path = result.getPath();
            // Only paths ending in ".apk" get package details; the path must not be null here.
            if (path.endsWith(".apk")) {

                resultJson.put("type", ScanConstants.TYPE_APK); // apk

                PackageManager pm = AppContext.getContext().getPackageManager();

                // Cancel is checked under the native lock before the native call. Of the returned
                // keys, elements 1, 2 and 4 fill sha1, pkgname and vcode.
                synchronized (AcsNative.class) {
                    if (cancelled) {
                        throw new InterruptedException("user cancel exception");
                    }
                    acsNative.acsInitialize(dbPath);
                    acsNative.acsCertValidate();

                    String[] keys = acsNative.cecGet5Keys(path);

                    if (null != keys) {
                        Logger.logInfo(BdeConfig.SDK_NAME, "getBdeScanJsonResult "
                                + " acs Get5Keys, path : " + path + " ; keys : " + Arrays.toString(keys));

                        resultJson.put("sha1", keys[1] + "");
                        resultJson.put("pkgname", keys[2] + "");
                        resultJson.put("vcode", keys[4] + "");
                    } else {
                        Logger.logInfo(BdeConfig.SDK_NAME, "getBdeScanJsonResult "
                                + " cecGet5Keys, path : " + path + " ; keys == null ");
                    }
                }

                // acs 没拿到包名或版本号时  手动解析 apk
                if (TextUtils.isEmpty(resultJson.optString("pkgname")) || TextUtils.isEmpty(resultJson.optString("vcode"))) {

                    Logger.logInfo(BdeConfig.SDK_NAME, "getBdeScanJsonResult "
                            + " cecGet5Keys keys == null, path : " + path);

                    // Fallback when the native keys gave no package name or version: the platform
                    // parses the archive file itself. If parsing fails, the fields stay as they
                    // were.
                    PackageInfo packageInfo = pm.getPackageArchiveInfo(path, 0);
                    if (packageInfo != null) {
                        resultJson.put("pkgname", packageInfo.packageName + "");
                        resultJson.put("vcode", packageInfo.versionCode + "");

                        Logger.logInfo(BdeConfig.SDK_NAME, "getBdeScanJsonResult "
                                + " cecGet5Keys, path : " + path + " ; keys == null,  versionCode ; " + packageInfo
                                .versionCode + " ; packageName : " + packageInfo.packageName);
                    }
                }

                resultJson.put("path", path);
                resultJson.put("from", "2");
                // apkmd5 is the digest of the whole file, separate from the native key stored in
                // magic_md5.
                resultJson.put("apkmd5", Md5Utils.md5File(new File(path)));

                try {
                    // Classifies the APK by comparing it with the installed package of the same
                    // name. Same source path means the installed copy, system or user by
                    // FLAG_SYSTEM. A different path or an uninstalled name gives SUB_TYPE_OTHER.
                    PackageInfo packageInfo = pm.getPackageInfo(resultJson.optString("pkgname"), 0);

                    if (packageInfo != null) {
                        if (path.equals(packageInfo.applicationInfo.sourceDir)) {
                            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                                resultJson.put("sub_type", ScanConstants.SUB_TYPE_SYSTEM);
                            } else {
                                resultJson.put("sub_type", ScanConstants.SUB_TYPE_USER);
                            }
                        } else {
                            resultJson.put("sub_type", ScanConstants.SUB_TYPE_OTHER);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    resultJson.put("sub_type", ScanConstants.SUB_TYPE_OTHER);
                }

            } else {
                // Non-APK files carry no package fields and an empty sub_type.
                resultJson.put("type", ScanConstants.TYPE_FILE);
                resultJson.put("sub_type", "");
            }

        } catch (JSONException e) {
            // On a JSON error the partly filled object is still returned as text.
            FileUtils.logException(e);
        }

        return resultJson.toString();

    }

    /**
     * Runs a whole scan on the calling thread. The steps are: the version check and cache reset,
     * then cache lookup and native keys per path, then batched extraction and network scan, then
     * level-0 results for the rest, and finally finishScan. Needs init first. A cancel surfaces as
     * InterruptedException from the next check.
     */
    @SneakyThrows
    public void startScan(List<String> filesPath, boolean useCache, BdeListener listener) {

        Logger.logInfo(BdeConfig.SDK_NAME, " bde scan "
                + "startScan origin filePaths size : " + (filesPath == null ? "0" : filesPath.size())
                + " , used cache : " + useCache);

        startTime = System.currentTimeMillis();

        // Fresh lists per call, so results from an earlier scan never leak into this one.
        scanResults = new ArrayList<>();

        pendingPaths = new ArrayList<>();
        this.callback = listener;
        if (this.callback != null) {
            this.callback.onBdeStart();
        }

        // Null or empty input still gives the listener onBdeStart, then onBdeFinish with an empty
        // list and onBdeEnd.
        if (filesPath == null || filesPath.size() == 0) {
            finishScan();
            return;
        }

        pendingPaths.addAll(filesPath);

        state = ScanState.STATE_SCANNING;

        // 云端引擎版本确认
        VersionCheckRequest versionRequest = new VersionCheckRequest();

        scanner = new BdeApiClient();

        String bdeVersion;

        // 云端版本检查
        String serverVersion = scanner.checkVersion(versionRequest);

        // The local engine version comes from the native layer and needs the same initialization
        // as the other native calls.
        synchronized (AcsNative.class) {
            acsNative.acsInitialize(dbPath);
            acsNative.acsCertValidate();
            bdeVersion = AcsNative.bdeVersionCode() + "";
        }

        Logger.logInfo(EngineConfig.avpSdkName, "cloud engine time  : " + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();

        // The stored version is read with the native version passed in as the argument.
        String localBdeVersion = versionStore.getLatestVersion(bdeVersion);
        // An empty server answer is replaced by the local version, so the comparison below matches
        // and the cache is kept.
        if (TextUtils.isEmpty(serverVersion)) {
            serverVersion = localBdeVersion + "";
        }

        Logger.logInfo(BdeConfig.SDK_NAME, " bde scan "
                + "serverVersion : " + serverVersion + " ; localBdeVersion : " + localBdeVersion);

        // 本地引擎json版本与云端不符
        if (!serverVersion.equals(localBdeVersion)) {

            Logger.logInfo(BdeConfig.SDK_NAME, " bde scan "
                    + "version changer, clear all bde cache ");

            // A version change drops every cached result before the cache is read below, so no
            // path is answered from results of an older version.
            resultCache.clear();
            versionStore.saveLatestVersion(serverVersion);
        }

        // md5Map<path, md5>  主要是为了在收到引擎的返回值时  查询的时候能匹配对应的path
        Map<String, String> md5Map = new HashMap<>();

        // 1. 检查缓存 -> 无缓存的md5 (分不分片之前做) -> localAll (分片)
        for (int i = 0; i < filesPath.size(); i++) {

            String path = filesPath.get(i);
            ScanResult2 cachedResult = null;

            // With useCache false every path goes through the native key step and, if it has a
            // key, the server.
            if (useCache) {
                cachedResult = resultCache.loadResult(path);
            }

            // 如果有缓存结果
            if (cachedResult != null) {
                Logger.logInfo(BdeConfig.SDK_NAME, " bde scan "
                        + "use cache : " + useCache + " , item :  " + cachedResult.toString());
                scanResults.add(cachedResult);
                // 单纯过滤未扫描的
                pendingPaths.remove(path);
            } else {

                Logger.logInfo(BdeConfig.SDK_NAME, " bde scan do extra bde info, path : " + path);

                // 所有没成功的走这里
                String md5 = "";
                // The native key's first element is used as the lookup key for server replies.
                synchronized (AcsNative.class) {
                    if (cancelled) {
                        throw new InterruptedException("user cancel exception");
                    }

                    acsNative.acsInitialize(dbPath);
                    acsNative.acsCertValidate();

                    String[] keys = acsNative.cecGet5Keys(path);

                    if (null != keys) {
                        md5 = keys[0];
                    }

                }

                // A path with no key gets a level-0 result at once, is never sent, and is not
                // saved to the cache, so it is tried again on the next scan.
                if (TextUtils.isEmpty(md5)) {   // 拿不到 md5 就不跑引擎
                    ScanResult2 result = new ScanResult2();
                    result.setPath(path);
                    result.setLevel(0);
                    result.setJsonResult(buildResultJson("", result));
                    scanResults.add(result);
                    // 单纯过滤未扫描的
                    pendingPaths.remove(path);

                    continue;
                }

                // Duplicate keys are only logged. Each path is still recorded, so two copies of
                // one file both pick up the same server reply later.
                if (BdeConfig.enabled) {
                    if (md5Map.containsValue(md5)) {
                        for (Map.Entry<String, String> entry : md5Map.entrySet()) {
                            if (md5.equals(entry.getValue())) {
                                Logger.logInfo(BdeConfig.SDK_NAME, " ============= duplicate origin magicMd5 : " +
                                        md5 + " , path : " + entry.getKey());
                            }
                        }
                        Logger.logInfo(BdeConfig.SDK_NAME, " ============= duplicate this magicMd5 : " +
                                md5 + " , path : " + path);
                    }
                }
                md5Map.put(path, md5);
            }
        }

        Logger.logInfo(EngineConfig.avpSdkName, "bde engine2 time  : " + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();

        Logger.logInfo(BdeConfig.SDK_NAME, " before segment bde scan finalResult size : " + scanResults.size());
        Logger.logInfo(BdeConfig.SDK_NAME, " before segment bde scan mFileScanPaths size : " + pendingPaths.size());

        // 直接分片  每片最多 maxCount 个 path

        List<String> apkPathList = null;
        int size = pendingPaths.size();

        // Batching example: 120 pending paths give batches at i 0–49, 50–99 and 100–119. A batch
        // closes when its index reaches 49 or when i is the last path.
        int maxCount = 50;

        for (int i = 0; i < size; i++) {

            int index = i % maxCount;

            if (index == 0) {
                apkPathList = new ArrayList<>();
            }

            apkPathList.add(pendingPaths.get(i));

            if (i == (size - 1) || (index == (maxCount - 1))) {

                // 分片处理
                int pathsNum = apkPathList.size();
                // pathList, md5List and scanRes are parallel arrays indexed by position in the
                // batch.
                String[] pathList = new String[pathsNum];
                String[] md5List = new String[apkPathList.size()];

                int listSize = apkPathList.size();
                boolean[] scanRes = new boolean[listSize];

                // 设置状态

                for (int j = 0; j < apkPathList.size(); j++) {

                    // The key is computed again under the native lock rather than read from
                    // md5Map. An empty key is still placed in md5List.
                    String md5 = "";
                    synchronized (AcsNative.class) {
                        if (cancelled) {
                            throw new InterruptedException("user cancel exception");
                        }

                        acsNative.acsInitialize(dbPath);
                        acsNative.acsCertValidate();

                        String[] keys = acsNative.cecGet5Keys(apkPathList.get(j));

                        if (null != keys) {
                            md5 = keys[0];
                        }
                    }

                    pathList[j] = apkPathList.get(j);
                    md5List[j] = md5;

                    // Every entry starts as true before extraction.
                    scanRes[j] = true;
                }

                byte[] segmentData;
                synchronized (AcsNative.class) {

                    if (pathsNum > 0) {
                        Logger.logInfo(BdeConfig.SDK_NAME, " bde scan "
                                + "do extra segment apkPathList : " + Arrays.toString(pathList));
                    }

                    if (cancelled) {
                        throw new InterruptedException("user cancel exception");
                    }

                    acsNative.acsInitialize(dbPath);
                    acsNative.acsCertValidate();

                    long beginLocalTime = System.currentTimeMillis();

                    // 提取失败的 path 在 scanRes 中为 false
                    segmentData = AcsNative.bdeExtract(pathList, md5List, scanRes);

                    long endLocalTime = System.currentTimeMillis();

                    Logger.logVerbose(BdeConfig.SDK_NAME, "bde extra local time : " + (endLocalTime - beginLocalTime));
                }

                // The success and failure split is only logged; it does not change which paths are
                // sent.
                if (BdeConfig.enabled) {
                    if (segmentData == null) {
                        Logger.logVerbose(BdeConfig.SDK_NAME, "bde extra all failed path size : " + apkPathList.size());
                    } else {
                        List<String> succesList = new ArrayList<>();
                        List<String> failList = new ArrayList<>();

                        for (int j = 0; j <= listSize - 1; j++) {
                            if (scanRes[j]) {
                                succesList.add(apkPathList.get(j));
                            } else {
                                failList.add(apkPathList.get(j));
                            }
                        }

                        Logger.logVerbose(BdeConfig.SDK_NAME, "bde extra succesList size : " + succesList.size() +
                                " ; successList : " + succesList);

                        Logger.logVerbose(BdeConfig.SDK_NAME, "bde extra  failList size : " + failList.size() +
                                " ; failList : " + failList);
                    }

                }

                List<String> sucessPath = new ArrayList<>();

                // With no payload, or with no network below, nothing is marked as succeeded, so
                // the whole batch gets level-0 results from handleUnscannedPaths.
                if (segmentData != null) {

                    if (cancelled) {
                        throw new InterruptedException("user cancel exception");
                    }

                    Logger.logVerbose(BdeConfig.SDK_NAME, "bde extra segment data length : " + segmentData.length);

                    if (NetworkUtils.isNetworkAvailable(AppContext.getContext())) {

                        Map<String, ScanResult2> bdeResultMap = null;

                        try {
                            // The new client is stored in the field so cancel can close this
                            // request.
                            ScanRequest localScanRequest = new ScanRequest(segmentData, "5");
                            scanner = new BdeApiClient();
                            bdeResultMap = scanner.scan(localScanRequest);

                            Logger.logInfo(EngineConfig.avpSdkName, "bde engine segment0 time  : " + (System
                                    .currentTimeMillis() - startTime));

                            startTime = System.currentTimeMillis();
                        } catch (Exception e) {
                            // Any failure in the request leaves the map null, which is treated the
                            // same as no reply.
                            e.printStackTrace();
                        }

                        Logger.logInfo(BdeConfig.SDK_NAME, " segment bdeResultMap == null : " + (bdeResultMap == null));

                        if (bdeResultMap != null) {
                            Logger.logInfo(BdeConfig.SDK_NAME, " segment bdeResultMap size : " + bdeResultMap.size());

                            // 根据md5Map的md5 key对应的value 来取scan结果
                            for (String key : apkPathList) {

                                // Replies are keyed by native key, so md5Map turns each batch path
                                // back into its key. Paths with no reply are left for
                                // handleUnscannedPaths.
                                String md5 = md5Map.get(key);
                                if (TextUtils.isEmpty(md5) || !bdeResultMap.containsKey(md5)) {
                                    continue;
                                }

                                if (cancelled) {
                                    throw new InterruptedException("user cancel exception");
                                }

                                ScanResult2 bdeScanItem = bdeResultMap.get(md5);

                                ScanResult2 result = new ScanResult2();

                                // A new result takes the server's level and threats under this
                                // path. Only these server-backed results are written to the cache.
                                result.setLevel(bdeScanItem.getLevel());
                                result.setThreatInfos(bdeScanItem.getThreatInfos());

                                result.setPath(key);
                                result.setJsonResult(buildResultJson(md5, result));

                                // 单纯过滤未扫描的
                                sucessPath.add(key);

                                // 放入缓存
                                resultCache.saveResult(result);

                                scanResults.add(result);
                            }

                        }
                        if (EngineConfig.debugMode) {
                            for (ScanResult2 item : scanResults) {
                                Logger.logInfo(EngineConfig.avpSdkName, "bde scan result item0 : " + item.toString());
                            }
                        }

                        Logger.logInfo(EngineConfig.avpSdkName, "bde engine segment1 time  : " + (System
                                .currentTimeMillis() - startTime));

                        startTime = System.currentTimeMillis();
                    }
                }

                // Runs per batch, right after that batch's replies, so the paths that failed still
                // get a result.
                handleUnscannedPaths(md5Map, apkPathList, sucessPath);

                Logger.logInfo(EngineConfig.avpSdkName, "bde engine segment2 time  : " + (System
                        .currentTimeMillis() - startTime));

                startTime = System.currentTimeMillis();
            }
        }

        Logger.logInfo(EngineConfig.avpSdkName, "bde engine segment3 time  : " + (System
                .currentTimeMillis() - startTime));

        // Reached only if no cancel check threw; delivers all collected results.
        finishScan();
    }

    /**
     * For each batch path not in sucessPath, adds a level-0 result whose JSON uses the path's key
     * from md5Map. A path missing from md5Map keeps no JSON. These results are not cached, so the
     * path is scanned again next time. Cancel is checked before each path.
     */
    @SneakyThrows
    private void handleUnscannedPaths(Map<String, String> md5Map, List<String> apkPathList, List<String> sucessPath) {

        // 加进去安全等级的result
        for (String key : apkPathList) {

            if (cancelled) {
                throw new InterruptedException("user cancel exception");
            }

            if (!sucessPath.contains(key)) {
                // 数据不完全
                Logger.logInfo(BdeConfig.SDK_NAME, " segment bde scan handleUnLeveredPaths path : " + key);
                ScanResult2 queryApk = new ScanResult2();
                queryApk.setPath(key);
                queryApk.setLevel(0);

                // 塞完整信息
                for (Map.Entry<String, String> entry : md5Map.entrySet()) {
                    if (key.equals(entry.getKey())) {
                        queryApk.setJsonResult(buildResultJson(entry.getValue(), queryApk));
                    }
                }
                scanResults.add(queryApk);
            }
        }

        Logger.logInfo(BdeConfig.SDK_NAME, " segment bde scan finalResult size : " + scanResults.size());
    }
}

/*
 * Runs a cloud scan of files and also answers threat lookups. startScan first resolves each path
 * from CloudCache where it can. It computes a magic MD5 for every path still queued, sends these
 * in batches of 50 through CloudScanClient, and maps the server's answers back to paths. Paths
 * left unmatched get level-0 results, and everything is saved to the cache before the listener
 * hears onCloudFinish. cancelScan can run on another thread: it sets the shared volatile flag and
 * closes the current client. The worker checks the flag at many points, throws
 * InterruptedException and rethrows it unchecked through sneakyThrow. The flag stays set until
 * reset is called.
 */
package com.baidu.security.engine.cloud.scan;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.baidu.security.core.AppContext;
import com.baidu.security.crypto.CipherHelper;
import com.baidu.security.net.TrafficTagHelper;
import com.baidu.security.engine.ScanConstants;
import com.baidu.security.engine.cloud.CloudCallback;
import com.baidu.security.engine.cloud.CloudStatus;
import com.baidu.security.engine.cloud.cache.CloudCache;
import com.baidu.security.engine.cloud.config.CloudConfig;
import com.baidu.security.engine.cloud.algorithm.impl.CloudInfo5KeysMgr;
import com.baidu.security.engine.cloud.model.AppInfo;
import com.baidu.security.engine.cloud.model.CloudScanResult;
import com.baidu.security.engine.cloud.model.ThreatDes;
import com.baidu.security.engine.cloud.scan2.CloudThreatInfo;
import com.baidu.security.util.FileUtils;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CloudEngineImpl implements CloudStatus {

    /**
     * Set by cancelScan and cleared only by reset, so reset must come before the next scan after a
     * cancel. Volatile so the scanning thread sees a cancel made on another thread.
     */
    private volatile boolean canceled;

    /**
     * Callback of the current scan; cancelScan clears it after onCloudCancel, so notifyFinish then
     * skips the finish callbacks.
     */
    private volatile CloudCallback listener;

    /**
     * The most recently created network client, replaced for every segment request and every
     * threat-name lookup; cancelScan closes whichever one is current to break a request in flight.
     */
    private CloudScanClient client;

    /**
     * Paths still needing a network query; starts as a copy of the input and loses each path
     * resolved from cache or lacking a magic MD5.
     */
    private List<String> scanPaths;

    /**
     * Results gathered during one scan from cache hits, server answers and level-0 fallbacks;
     * passed to onCloudFinish and saved to the cache.
     */
    private List<CloudScanResult> finalResults;

    private CloudInfo5KeysMgr keysMgr;

    private CloudCache cacheManager;

    /**
     * Set to STATE_SCANNING by startScan and back to STATE_IDLE on finish, cancel or reset.
     */
    private State state;

    /**
     * Time of the previous checkpoint, used only to log the elapsed milliseconds of each scan
     * phase.
     */
    private long lastTimestamp;

    /**
     * Takes the key manager and cache from their getInstance accessors; the engine stays in
     * STATE_NOT_WORKING until startScan or reset.
     */
    public CloudEngineImpl() {
        keysMgr = CloudInfo5KeysMgr.getInstance();
        cacheManager = CloudCache.getInstance();
        state = State.STATE_NOT_WORKING;
    }

    /**
     * Builds the request body for one segment as a JSON object keyed by signing SHA1. Each value
     * is an array of five-slot entries: encrypted package name, magic MD5, version code, type and
     * sub type. Two APKs signed with the same certificate therefore share one key holding two
     * entries. Files without a magic MD5 are left out.
     */
    private String buildScanParam(List<String> filePaths) {
        try {
            Map<String, List<AppInfo>> appInfosMap = new HashMap<String, List<AppInfo>>();
            AppInfo appInfo = null;
            for (int i = 0; i < filePaths.size(); i++) {
                String path = filePaths.get(i);
                appInfo = new AppInfo();
                appInfo.setPath(path);
                if (canceled) {
                    throw new InterruptedException("user canceled exception");
                }
                // keys[0] is the magic MD5, keys[1] the signing SHA1, keys[2] the package name and
                // keys[4] the version code; keys[3] is not read in this method.
                String[] keys = keysMgr.get5Keys(appInfo.getPath());
                if (keys != null) {
                    Logger.logInfo(CloudConfig.sdkName, "getCloudScanParam  get5Keys, path : " + path + " ; keys : " + Arrays.toString(keys));

                    appInfo.setMagicMd5("" + keys[0]);

                    appInfo.setSigSHA1("" + keys[1]);

                    appInfo.setAppPackName("" + keys[2]);
                    // An empty version code is sent as "0", and so is an unparsable one after it
                    // is logged; for example "12a" becomes "0" while "12" stays "12".
                    if (TextUtils.isEmpty(keys[4])) {
                        appInfo.setApkVersionCode("0");
                    } else {
                        int vcode = 0;
                        try {
                            vcode = Integer.parseInt(keys[4]);
                        } catch (NumberFormatException e) {
                            Logger.logInfo(CloudConfig.sdkName, "getCloudScanParam  setApkVersionCode NumberFormatException, path : " + path);
                        }
                        appInfo.setApkVersionCode("" + vcode);
                    }
                } else {
                    Logger.logInfo(CloudConfig.sdkName, "getCloudScanParam  get5Keys, path : " + path + " ; keys == null ");
                }

                // A file with no magic MD5 is not put in the request, so it cannot be matched and
                // handleUnLeveredPaths later gives it level 0.
                if (TextUtils.isEmpty(appInfo.getMagicMd5())) {
                    Logger.logInfo(CloudConfig.sdkName, "getCloudScanParam  final magicMd5 is null, path : " + path);
                } else {
                    PackageManager pm = AppContext.getContext().getPackageManager();
                    // If the key manager gave no package name or version code, the APK archive is
                    // parsed directly; if that also fails, the fields keep whatever the keys set.
                    if (TextUtils.isEmpty(appInfo.getAppPackName())
                            || TextUtils.isEmpty(appInfo.getApkVersionCode())) {
                        Logger.logInfo(CloudConfig.sdkName, "getCloudScanParam  get5Keys, path : " + path + " ; keys == null");
                        PackageInfo pi = pm.getPackageArchiveInfo(path, 0);
                        if (pi != null) {
                            appInfo.setAppPackName(pi.packageName);
                            appInfo.setApkVersionCode("" + pi.versionCode);
                            Logger.logInfo(CloudConfig.sdkName, "getCloudScanParam  get5Keys, path : " + path + " ; keys == null,  versionCode ; " + pi.versionCode + " ; packageName :" + pi.packageName);
                        }
                    }

                    // Every file that reaches the request is typed as an APK here, whereas
                    // buildScanJsonResult decides the type by the .apk suffix.
                    appInfo.setType(ScanConstants.TYPE_APK);

                    try {
                        // The sub type is system or user app only when an installed package of
                        // that name has its sourceDir at exactly this path. Another install
                        // location gives unknown, and so does no installed package, through
                        // NameNotFoundException.
                        PackageInfo packageInfo = pm.getPackageInfo(appInfo.getAppPackName(), 0);
                        if (packageInfo != null) {
                            String sourceDir = packageInfo.applicationInfo.sourceDir;
                            if (path.equals(sourceDir)) {
                                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                                    appInfo.setSubType(ScanConstants.SUB_TYPE_SYSTEM_APP);
                                } else {
                                    appInfo.setSubType(ScanConstants.SUB_TYPE_USER_APP);
                                }
                            } else {
                                appInfo.setSubType(ScanConstants.SUB_TYPE_UNKNOWN);
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        appInfo.setSubType(ScanConstants.SUB_TYPE_UNKNOWN);
                        FileUtils.logException(e);
                    }

                    // Groups files by signing SHA1 so each certificate becomes one key of the JSON
                    // object.
                    List<AppInfo> appInfos = appInfosMap.get(appInfo.getSigSHA1());
                    if (appInfos == null) {
                        appInfos = new ArrayList<AppInfo>();
                        appInfos.add(appInfo);
                        appInfosMap.put(appInfo.getSigSHA1(), appInfos);
                    } else {
                        appInfos.add(appInfo);
                    }
                    Logger.logInfo(CloudConfig.sdkName, " segment cloudscan prepare appInfo : " + appInfo.toString());
                }
            }

            JSONObject paramObj = new JSONObject();

            // One JSON entry per SHA1, taken in HashMap iteration order, so the order of entries
            // is unspecified.
            Set<String> keys = appInfosMap.keySet();
            for (String sha1 : keys) {
                List<AppInfo> appInfos = appInfosMap.get(sha1);

                JSONArray dataItemArray = new JSONArray();
                for (AppInfo info : appInfos) {
                    JSONArray itemObj = new JSONArray();
                    String itemName = "" + info.getAppPackName();
                    // Only the package name is encrypted through CipherHelper; the magic MD5 and
                    // the other slots are sent as plain values.
                    itemObj.put(CipherHelper.getInstance().encrypt(itemName, true));
                    itemObj.put("" + info.getMagicMd5());
                    // For TYPE_OTHER the version and sub type slots become empty strings, which
                    // keeps five slots per entry; every file in this request was set to TYPE_APK
                    // above, so this branch does not occur here.
                    if (info.getType() == ScanConstants.TYPE_OTHER) {
                        itemObj.put("");
                    } else {
                        itemObj.put("" + info.getApkVersionCode());
                    }
                    itemObj.put(info.getType());
                    if (info.getType() == ScanConstants.TYPE_OTHER) {
                        itemObj.put("");
                    } else {
                        itemObj.put(info.getSubType());
                    }
                    dataItemArray.put(itemObj);
                }
                if (dataItemArray.length() >= 0) {
                    try {
                        paramObj.put(sha1, dataItemArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            Logger.logInfo(CloudConfig.sdkName, " paramObj : " + paramObj.toString());
            return paramObj.toString();
        } catch (Throwable t) {
            // Any failure, including the cancel InterruptedException, leaves through sneakyThrow
            // unchanged, so callers see the original exception type without a throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * Reports completion while holding the same instance lock that cancelScan holds, so it sees
     * either all of a cancel or none of it. After a cancel it throws instead of reporting. With no
     * listener, neither callback is sent and state is left unchanged.
     */
    private void notifyFinish() {
        try {
            synchronized (this) {
                if (canceled) {
                    throw new InterruptedException("user cancel exception");
                }
                if (listener != null) {
                    state = State.STATE_IDLE;
                    listener.onCloudFinish(finalResults);
                    listener.onCloudEnd();
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public boolean reset() {
        state = State.STATE_IDLE;
        canceled = false;
        return true;
    }

    @Override
    public void clearCache() {
        cacheManager.clearCache();
    }

    @Override
    public void startScan(int scanRunId, List<String> filePaths, boolean useCache, CloudCallback cb) {
        try {
            Logger.logInfo(CloudConfig.sdkName, " cloud scan startScan origin filePaths size : "
                    + (filePaths == null ? "0" : filePaths.size()) + " , use cache : " + useCache);
            // Start of the first timed phase; each later log prints the milliseconds since the
            // previous checkpoint.
            lastTimestamp = System.currentTimeMillis();

            // Per-scan state is replaced rather than cleared, so a list handed to an earlier
            // onCloudFinish is not changed by this scan.
            listener = cb;
            finalResults = new ArrayList<CloudScanResult>();
            scanPaths = new ArrayList<String>();

            state = State.STATE_SCANNING;
            // onCloudStart fires before any work, even for empty input.
            if (cb != null) {
                cb.onCloudStart();
            }

            // Null or empty input finishes at once with an empty result list and skips the cache
            // save.
            if (filePaths == null || filePaths.size() == 0) {
                notifyFinish();
                return;
            }

            scanPaths.addAll(filePaths);
            Map<String, String> pathMagicMap = new HashMap<String, String>();

            // First pass: decide for each path whether a cached result is enough or a network
            // query is needed, and record the magic MD5 of each path still queued.
            for (int index = 0; index < filePaths.size(); index++) {
                String itemPath = filePaths.get(index);
                CloudScanResult cacheResult = null;
                if (useCache) {
                    cacheResult = cacheManager.queryCloudResult(itemPath);
                }
                if (cacheResult != null) {
                    // A cached non-zero level is taken as final and reused whether or not the
                    // network is up.
                    if (cacheResult.getLevel() != 0) {
                        Logger.logInfo(CloudConfig.sdkName, " cloud scan levered != 0, "
                                + "cloud scan use cache : " + useCache + " , from leveled item, item : " + cacheResult.toString());
                        finalResults.add(cacheResult);
                        scanPaths.remove(itemPath);
                    }
                    // A cached level 0 is reused only when offline; online, the path stays queued
                    // so the server can rate it again.
                    if (cacheResult.getLevel() == 0 && !NetworkUtils.isNetworkAvailable(AppContext.getContext())) {
                        Logger.logInfo(CloudConfig.sdkName, " cloud scan levered == 0, " +
                                "cloud scan use cache : " + useCache + " , from unknown level item, item : " + cacheResult.toString());
                        finalResults.add(cacheResult);
                        scanPaths.remove(itemPath);
                    }
                }
                // 无缓存，或缓存为未知等级且可联网：取云查的键再查
                if (scanPaths.contains(itemPath)) {
                    if (canceled) {
                        throw new InterruptedException("user cancel exception");
                    }
                    // Checked again here because computing keys per file may be slow, and this is
                    // the last point before that work.
                    String[] cloud5Keys = keysMgr.get5Keys(itemPath);

                    Logger.logInfo(CloudConfig.sdkName, "cloud engine0 get5Keys time  : " + (System.currentTimeMillis() - lastTimestamp));
                    lastTimestamp = System.currentTimeMillis();

                    String magicMd5 = "";
                    if (cloud5Keys != null) {
                        magicMd5 = cloud5Keys[0];
                        Logger.logInfo(CloudConfig.sdkName, " cloud scan cloud5Keys != null, "
                                + "cloud5Keys : " + Arrays.toString(cloud5Keys).toString()
                                + " itemPath : " + itemPath);
                    } else {
                        Logger.logInfo(CloudConfig.sdkName, " cloud scan cloud5Keys == null "
                                + " itemPath : " + itemPath);
                    }
                    // Without a magic MD5 the server cannot be asked, so the path gets an
                    // immediate level-0 result with an empty magic_md5 and leaves the queue.
                    if (TextUtils.isEmpty(magicMd5)) {
                        CloudScanResult result = new CloudScanResult();
                        result.setPath(itemPath);
                        result.setLevel(0);
                        result.setJsonResult(buildScanJsonResult("", result));
                        finalResults.add(result);
                        scanPaths.remove(itemPath);
                    } else {
                        // Duplicate magic MD5s are only logged, and only in debug mode; both paths
                        // stay queued and each later gets its own result built from the same
                        // server entry.
                        if (CloudConfig.debugEnabled && pathMagicMap.containsValue(magicMd5)) {
                            Iterator<Entry<String, String>> iterator = pathMagicMap.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Entry<String, String> entry = iterator.next();
                                if (magicMd5.equals(entry.getValue())) {
                                    Logger.logInfo(CloudConfig.sdkName, " ============= duplicate origin magicMd5 : " + magicMd5
                                            + " , path : " + entry.getKey());
                                }
                            }
                            Logger.logInfo(CloudConfig.sdkName, " ============= duplicate this magicMd5 : " + magicMd5
                                    + " , path : " + itemPath);
                        }
                        // add magicmd5 for check done
                        pathMagicMap.put(itemPath, magicMd5);
                    }
                }
            }
            Logger.logInfo(CloudConfig.sdkName, "cloud engine time  : " + (System.currentTimeMillis() - lastTimestamp));
            lastTimestamp = System.currentTimeMillis();
            Logger.logInfo(CloudConfig.sdkName, " cloud scan startScan final scan mFileScanPaths size : " + scanPaths.size());
            Logger.logInfo(CloudConfig.sdkName, " before segment cloudscan finalResult size : " + finalResults.size());

            // The second pass sends scanPaths in segments of 50. For example, 120 queued paths
            // give segments of 50, 50 and 20, with a request sent when j is 49, 99 and 119.
            int size = scanPaths.size();
            int segmentSize = 50;
            List<String> segmentScanPaths = null;

            for (int j = 0; j < size; j++) {
                int segmentIndex = j % segmentSize;
                if (segmentIndex == 0) {
                    segmentScanPaths = new ArrayList<String>();
                }
                segmentScanPaths.add(scanPaths.get(j));

                // A segment closes on its 50th path or on the last path overall.
                if (j == size - 1 || segmentIndex == (segmentSize - 1)) {
                    List<String> leveredPaths = new ArrayList<String>();

                    if (canceled) {
                        throw new InterruptedException("user cancel exception");
                    }
                    // Offline, nothing is requested and the whole segment falls through to
                    // handleUnLeveredPaths as level 0.
                    if (NetworkUtils.isNetworkAvailable(AppContext.getContext())) {
                        Map<String, CloudScanResult> cloudResultMap = null;
                        try {
                            // The traffic tag set here is cleared in the finally block whether the
                            // request succeeds or throws.
                            TrafficTagHelper.setTrafficTag(131075);
                            CloudScanRequest request = new CloudScanRequest("" + scanRunId,
                                    buildScanParam(segmentScanPaths));
                            // A new client for each segment; storing it in the field lets
                            // cancelScan close this request.
                            client = new CloudScanClient();
                            cloudResultMap = client.scan(request);
                            Logger.logInfo(CloudConfig.sdkName, " segment cloudResultMap size : " + cloudResultMap.size());
                            Logger.logInfo(CloudConfig.sdkName, " segment cloudResultMap values : " + cloudResultMap.values().toString());

                            Logger.logInfo(CloudConfig.sdkName, "cloud engine segment0 time  : " +
                                    (System.currentTimeMillis() - lastTimestamp));
                            lastTimestamp = System.currentTimeMillis();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            TrafficTagHelper.clearTrafficTag();
                        }
                        if (cloudResultMap != null) {

                            // Server results are keyed by magic MD5, so each path is mapped back
                            // through pathMagicMap; paths sharing an MD5 each get the same level
                            // and threat list.
                            for (String path : segmentScanPaths) {
                                // keep the origin mapping
                                String magicMd5 = pathMagicMap.get(path);

                                if (!TextUtils.isEmpty(magicMd5) && cloudResultMap.containsKey(magicMd5)) {
                                    if (canceled) {
                                        throw new InterruptedException("user cancel exception");
                                    }

                                    CloudScanResult item = cloudResultMap.get(magicMd5);
                                    // A new result per path keeps path, magic MD5 and JSON apart,
                                    // while the threat list object is the one from the server's
                                    // entry.
                                    CloudScanResult pathResult = new CloudScanResult();
                                    pathResult.setPath(path);
                                    pathResult.setLevel(item.getLevel());
                                    pathResult.setMagicMd5(magicMd5);

                                    pathResult.setThreatInfos(item.getThreatInfos());
                                    pathResult.setJsonResult(buildScanJsonResult(magicMd5, pathResult));

                                    // Recorded so handleUnLeveredPaths skips this path.
                                    leveredPaths.add(path);
                                    finalResults.add(pathResult);
                                }
                            }
                        }

                        Logger.logInfo(CloudConfig.sdkName, "cloud engine segment1 time  : " +
                                (System.currentTimeMillis() - lastTimestamp));
                        lastTimestamp = System.currentTimeMillis();
                    }

                    Logger.logInfo(CloudConfig.sdkName, " segment cloudscan segmentScanPaths size : " +
                            segmentScanPaths.size() + " , leveredPaths size : " + leveredPaths.size()
                            + " ; finalResult size : " + finalResults.size());

                    // Every path of this segment not matched above, which is all of them when
                    // offline or after a failed request, gets a level-0 result here.
                    handleUnLeveredPaths(pathMagicMap, segmentScanPaths, leveredPaths);

                    Logger.logInfo(CloudConfig.sdkName, "cloud engine segment2 time  : " +
                            (System.currentTimeMillis() - lastTimestamp));
                    lastTimestamp = System.currentTimeMillis();
                }
            }

            // Saves everything collected, including results that came from the cache, before the
            // finish callbacks; a cancel thrown earlier skips this save.
            cacheManager.saveCloudResults(finalResults);
            Logger.logInfo(CloudConfig.sdkName, "cloud engine2 time  : " + (System.currentTimeMillis() - lastTimestamp));

            Logger.logInfo(CloudConfig.sdkName, " before end cloud scan finalResult size : " + finalResults.size());
            notifyFinish();

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public synchronized void cancelScan() {
        Logger.logInfo(CloudConfig.sdkName, "cloud engine cancelScan, isCanceled : " + canceled);
        state = State.STATE_IDLE;
        canceled = true;

        // Reads the field once so the null check and close act on the same client.
        CloudScanClient scanClient = client;
        if (scanClient != null) {
            scanClient.close();
        }
        if (listener != null) {
            listener.onCloudCancel();
            listener = null;
        }
    }

    /**
     * Looks up threat descriptions. With useCache, names found in the cache come from it and only
     * the misses are requested from the server; the server's answers are appended and saved to the
     * cache. A null server answer makes the whole call return null. When every name was cached, no
     * request is made.
     */
    private List<ThreatDes> lookupThreatInfos(List<String> threatNames, boolean useCache) {

        List<ThreatDes> result = new ArrayList<ThreatDes>();

        List<String> unknownThreats = new ArrayList<String>();

        if (useCache) {
            for (String name : threatNames) {
                ThreatDes threatInfo = CloudCache.getInstance().getThreatInfo(name);
                if (threatInfo == null) {
                    unknownThreats.add(name);
                } else {
                    Logger.logInfo(CloudConfig.sdkName, "threatinfo from cache : " + threatInfo.getName()
                            + " : " + threatInfo.getDescription());
                    result.add(threatInfo);
                }
            }
            // From here on threatNames holds only the cache misses; for example three names with
            // two cached leave one to request.
            threatNames = unknownThreats;
        }

        if (threatNames.size() != 0) {
            CloudVirusNameRequest request = new CloudVirusNameRequest(threatNames);
            // Replaces the scan client field, so a cancelScan during this lookup closes this
            // request.
            client = new CloudScanClient();
            List<ThreatDes> threatInfos = client.getVirusNameDetail(request);

            if (threatInfos == null) {
                return null;
            }
            result.addAll(threatInfos);

            cacheManager.saveThreatInfo(threatInfos);
        }

        return result;
    }

    /**
     * Collects the non-empty threat names into a JSON array; a null list gives an empty array.
     */
    private static JSONArray virusNamesToJson(List<CloudThreatInfo> cloudThreatInfos) {
        JSONArray arr = new JSONArray();
        if (cloudThreatInfos != null) {
            for (CloudThreatInfo cloudThreatInfo : cloudThreatInfos) {
                if (!TextUtils.isEmpty(cloudThreatInfo.getName())) {
                    arr.put(cloudThreatInfo.getName());
                }
            }
        }
        return arr;
    }

    /**
     * Builds the JSON string stored in each CloudScanResult: virus_name, rating, magic_md5, type
     * and sub_type. For .apk paths it also adds the signing SHA1, package name, version code,
     * path, a from marker and the whole-file MD5. A JSONException is logged and the fields added
     * before it are returned.
     */
    private String buildScanJsonResult(String magicMd5, CloudScanResult cloudScanResult) {
        try {
            // Local timer for this method's own log, separate from the field.
            long lastTimestamp = System.currentTimeMillis();
            JSONObject jsonResult = new JSONObject();
            try {

                // The rating is the highest of the result level and each threat's rating; for
                // example level 0 with threats rated 2 and 5 gives 5.
                int rating = cloudScanResult.getLevel();
                if (cloudScanResult.getThreatInfos() != null &&
                        cloudScanResult.getThreatInfos().size() > 0) {

                    List<CloudThreatInfo> threats =  cloudScanResult.getThreatInfos();
                    for (CloudThreatInfo threatInfo : threats) {
                        if (threatInfo.getRating() > rating) {
                            rating = threatInfo.getRating();
                        }
                    }
                    jsonResult.put("virus_name", virusNamesToJson(cloudScanResult.getThreatInfos()));
                } else {
                    // With no threats, virus_name is an empty string rather than an array, so
                    // queryVirusNamesByPath cannot read it as an array and returns null for such a
                    // path.
                    jsonResult.put("virus_name", "");
                }
                jsonResult.put("rating", rating);

                jsonResult.put("magic_md5", magicMd5);

                String path = cloudScanResult.getPath();

                // Only the case-sensitive .apk suffix selects the APK branch; any other path
                // becomes TYPE_OTHER with an empty sub_type.
                if (path.endsWith(".apk")) {
                    jsonResult.put("type", ScanConstants.TYPE_APK);
                    if (canceled) {
                        throw new InterruptedException("user cancel exception");
                    }
                    String[] keys = keysMgr.get5Keys(path);
                    if (keys != null) {
                        Logger.logInfo(CloudConfig.sdkName, "getCloudScanJsonResult  get5Keys, path : " + path + " ; keys : " + Arrays.toString(keys));
                        // When keys are found they overwrite the magic_md5 passed in, so that
                        // argument remains in the JSON only when the key manager returns null.
                        jsonResult.put("magic_md5", "" + keys[0]);

                        jsonResult.put("sha1", "" + keys[1]);

                        jsonResult.put("pkgname", "" + keys[2]);

                        jsonResult.put("vcode", "" + keys[4]);

                    } else {
                        Logger.logInfo(CloudConfig.sdkName, "getCloudScanJsonResult  get5Keys, path : " + path + " ; keys == null ");
                    }

                    Logger.logInfo(CloudConfig.sdkName, " getCloudScanJsonResult2 name : " + jsonResult.optString("pkgname") + " ; vcode : " + jsonResult.optString("vcode"));

                    PackageManager pm = AppContext.getContext().getPackageManager();
                    // Falls back to parsing the APK archive when the keys gave no package name or
                    // version code; the values are stored as strings.
                    if (TextUtils.isEmpty(jsonResult.optString("pkgname"))
                            || TextUtils.isEmpty(jsonResult.optString("vcode"))) {
                        Logger.logInfo(CloudConfig.sdkName, "getCloudScanJsonResult  get5Keys keys == null, path : " + path);

                        PackageInfo pi = pm.getPackageArchiveInfo(path, 0);
                        if (pi != null) {
                            jsonResult.put("pkgname", "" + pi.packageName);
                            jsonResult.put("vcode", "" + pi.versionCode);
                            Logger.logInfo(CloudConfig.sdkName, "getCloudScanJsonResult  get5Keys, path : " + path + " ; keys == null,  versionCode ; " + pi.versionCode + " ; packageName : " + pi.packageName);
                        }
                    }

                    jsonResult.put("path", path);

                    jsonResult.put("from", "1");
                    File file = new File(path);
                    // An MD5 of the whole file content, stored apart from the magic MD5 used for
                    // the server lookup.
                    jsonResult.put("apkmd5", Md5Utils.md5File(file));

                    try {
                        // Same sub type rule as buildScanParam: system or user only for an
                        // installed package whose sourceDir is exactly this path.
                        PackageInfo packageInfo = AppContext.getContext().getPackageManager().getPackageInfo(jsonResult.optString("pkgname"), 0);
                        if (packageInfo != null) {
                            String sourceDir = packageInfo.applicationInfo.sourceDir;
                            if (path.equals(sourceDir)) {
                                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                                    jsonResult.put("sub_type", ScanConstants.SUB_TYPE_SYSTEM_APP);
                                } else {
                                    jsonResult.put("sub_type", ScanConstants.SUB_TYPE_USER_APP);
                                }
                            } else {
                                jsonResult.put("sub_type", ScanConstants.SUB_TYPE_UNKNOWN);
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        jsonResult.put("sub_type", ScanConstants.SUB_TYPE_UNKNOWN);
                    }
                } else {
                    jsonResult.put("type", ScanConstants.TYPE_OTHER);
                    jsonResult.put("sub_type", "");
                }

            } catch (JSONException e) {
                FileUtils.logException(e);
            }
            Logger.logInfo(CloudConfig.sdkName, " getCloudScanJsonResult time final : " + (System.currentTimeMillis() - lastTimestamp));
            return jsonResult.toString();
        } catch (Throwable t) {
            // Rethrows the cancel InterruptedException or any other failure unchanged.
            throw sneakyThrow(t);
        }
    }

    /**
     * Gives every non-empty path of the segment that the server did not rate a level-0 result. The
     * magic MD5 and JSON are attached only when the path has an entry in pathMagicMap; otherwise
     * the result carries just the path and level.
     */
    private void handleUnLeveredPaths(Map<String, String> pathMagicMap, List<String> paths,
            List<String> leveredPaths) {
        try {
            for (String path : paths) {
                if (canceled) {
                    throw new InterruptedException("user cancel exception");
                }
                if (!TextUtils.isEmpty(path) && !leveredPaths.contains(path)) {
                    Logger.logInfo(CloudConfig.sdkName, " segment cloudscan handleUnLeveredPaths path : " + path);
                    CloudScanResult result = new CloudScanResult();
                    result.setPath(path);
                    result.setLevel(0);

                    // Walks the map looking for this path as a key, which works like a get that
                    // also allows the path to be missing.
                    Iterator<Entry<String, String>> iterator = pathMagicMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Entry<String, String> entry = iterator.next();
                        if (path.equals(entry.getKey())) {
                            Logger.logInfo(CloudConfig.sdkName, " segment cloudscan handleUnLeveredPaths magicMd5 : " + entry.getValue()
                                    + " , path : " + entry.getKey());
                            result.setMagicMd5(entry.getValue());
                            result.setJsonResult(buildScanJsonResult(entry.getValue(), result));
                        }
                    }

                    finalResults.add(result);
                }
            }
            Logger.logInfo(CloudConfig.sdkName, " segment cloudscan finalResult size : " + finalResults.size());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public List<ThreatDes> queryThreatInfo(List<String> virusNames, boolean cacheEnabled) {
        if (virusNames == null || virusNames.size() == 0) {
            return null;
        }
        return lookupThreatInfos(virusNames, cacheEnabled);
    }

    @Override
    public List<String> queryVirusNamesByPath(String path) {
        CloudScanResult cloudResult = cacheManager.queryCloudResult(path);
        List<String> virusNames = null;
        if (cloudResult != null) {
            String content = cloudResult.getJsonResult();
            if (!TextUtils.isEmpty(content)) {

                try {
                    JSONObject jsonObject = new JSONObject(content);
                    JSONArray jsonArray = jsonObject.getJSONArray("virus_name");
                    if (jsonArray != null) {
                        virusNames = new ArrayList<String>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            virusNames.add(jsonArray.optString(i));
                        }
                    }
                } catch (JSONException e) {
                    FileUtils.logException(e);
                }
            }
        }
        Logger.logInfo(CloudConfig.sdkName, "queryVirusNamesByPath from cloud, path : " + path
                + " , virusNames : " + (virusNames == null ? "" : virusNames.toString()));
        return virusNames;
    }

    /**
     * Rethrows a checked exception (such as the cancel InterruptedException) without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable leaves unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}

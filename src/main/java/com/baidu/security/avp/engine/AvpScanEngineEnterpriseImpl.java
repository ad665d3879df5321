/*
 * Scans a list of file paths with up to three engines and merges their per-path results into
 * AvpScanResult objects. The local ACS engine works asynchronously on its queue thread, while the
 * cloud engine and the optional BDE engine run synchronously. A fresh ScanCollector receives each
 * scan's callbacks. startScan holds scanLock, runs scan, asks the server which samples it wants,
 * then replays results to the listener. cancel may come from another thread and works through the
 * volatile fields collector, cloudEngine and bdeRunning. init sets policy switches, ACS, BDE and
 * the vulnerability scanner before scans. Most caught failures go through report.
 */
package com.baidu.security.avp.engine;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.baidu.droidsploit.VulnDroidNative;
import com.baidu.security.avp.api.AvpEngineParam;
import com.baidu.security.avp.api.IAvpScanEngine;
import com.baidu.security.avp.api.IAvpScanEngineListener;
import com.baidu.security.avp.api.config.AvpConfig;
import com.baidu.security.avp.api.model.AvpScanResult;
import com.baidu.security.avp.api.model.AvpThreatInfo;
import com.baidu.security.avp.api.model.AvpVulnRisk;
import com.baidu.security.avp.api.pref.AvpSdkPreference;
import com.baidu.security.avp.relay.AvpRelay;
import com.baidu.security.avp.relay.ThrowableUploader;
import com.baidu.security.config.SdkConfig;
import com.baidu.security.core.AppContext;
import com.baidu.security.engine.acs.config.EngineConfig;
import com.baidu.security.engine.bde.BdeEngine;
import com.baidu.security.engine.cloud.CloudCallback;
import com.baidu.security.engine.cloud.algorithm.impl.CloudInfo5KeysMgr;
import com.baidu.security.engine.cloud.model.CloudScanResult;
import com.baidu.security.engine.cloud.model.ThreatDes;
import com.baidu.security.engine.cloud.scan.CloudEngineImpl;
import com.baidu.security.engine.cloud.scan2.CloudThreatInfo;
import com.baidu.security.engine.cloud2.AcsThreatInfo;
import com.baidu.security.engine.model.ScanResult2;
import com.baidu.security.engine.result.ScanItem;
import com.baidu.security.engine.scan.ScanCallback;
import com.baidu.security.engine.scan.acs.AcsEngine;
import com.baidu.security.engine.scan.network.ThreatInfo2;
import com.baidu.security.engine.scan.BdeListener;
import com.baidu.security.engine.vuln.VulnScanEngine;
import com.baidu.security.net.BackgroundExecutor;
import com.baidu.security.net.report.ReportUrls;
import com.baidu.security.policy.SecurityManager;
import com.baidu.security.sample.model.SampleVerifyInfo;
import com.baidu.security.sample.upload.SampleUploadManager;
import com.baidu.security.util.DeviceAdminUtils;
import com.baidu.security.util.FileUtils;
import com.baidu.security.util.Logger;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描引擎企业版实现
 * 本地ACS引擎、云查引擎、BDE二代引擎的扫描结果按路径合并, 另含漏洞检测、病毒库升级、样本上传
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AvpScanEngineEnterpriseImpl implements IAvpScanEngine {

    /** ACS队列线程无任何回调的最长等待时间, 超过即放弃本地扫描结果 */
    private static final long ACS_IDLE_TIMEOUT = 30 * 1000L;

    /** 漏洞检测库, 与其它native库一起解压在avpSdkDir中 */
    private static final String VULN_LIB_NAME = "libcork.so";

    /**
     * Holds the application context when one exists, so the engine does not keep a caller's
     * Activity.
     */
    private final Context context;
    /**
     * Serializes startScan: a second caller blocks until the first scan has finished reporting to
     * its listener.
     */
    private final Object scanLock = new Object();

    private String cacheDir;
    /**
     * Copied from the init parameters; afterScan uploads results only when this is true.
     */
    private boolean openUserExperience;
    /**
     * Result of the last initAcs; ensureAcs re-initializes ACS when this is false.
     */
    private volatile boolean acsReady;
    /**
     * Set once in init; vulnScanApk returns the unknown level while this is false.
     */
    private volatile boolean vulnReady;
    /**
     * Scan mode ACS was last initialized with. It is -1 until the first initAcs, and the
     * background policy pull in init compares against it to decide whether to re-initialize.
     */
    private volatile int acsMode = -1;

    /**
     * True only while startScan is inside scan; cancel does nothing when this is false.
     */
    private volatile boolean scanning;
    /**
     * Reset at each startScan and set by cancel. It is checked between engine stages, so a
     * cancelled scan returns null and the listener gets onAvpCancel.
     */
    private volatile boolean canceled;
    /**
     * Published while scanning so that cancel can release the ACS wait; cleared in startScan's
     * finally block.
     */
    private volatile ScanCollector collector;
    /**
     * Non-null only while the cloud stage runs, so cancel can stop that stage.
     */
    private volatile CloudEngineImpl cloudEngine;
    /**
     * True only during the BDE stage; cancel calls BdeEngine.cancel only then.
     */
    private volatile boolean bdeRunning;

    public AvpScanEngineEnterpriseImpl(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.cacheDir = this.context.getCacheDir().getAbsolutePath();
        // Also called from init; doing it here means AppContext and the report URLs are set up
        // even before init runs.
        bindRuntime(this.context);
    }

    /**
     * 设置全局上下文与服务地址
     */
    private static void bindRuntime(Context ctx) {
        AppContext.init(ctx);
        // The saved domain replaces AvpConfig.serverUrl only when it is non-empty;
        // ReportUrls.initUrls is called after that assignment.
        String domain = new AvpSdkPreference(ctx).getServerDomain();
        if (!TextUtils.isEmpty(domain)) {
            AvpConfig.serverUrl = domain;
        }
        ReportUrls.initUrls();
    }

    private SecurityManager policy() {
        return SecurityManager.getInstance(context);
    }

    @Override
    public void init(Context ctx, AvpEngineParam param, Map<String, String> paramMap) {
        try {
            // Falls back to the constructor's context when ctx is null.
            bindRuntime(ctx != null ? ctx : context);
            // 心跳在SecurityManager创建时开始
            final SecurityManager manager = policy();

            // A null param is replaced with a default AvpEngineParam, so every switch receives
            // that object's default value.
            AvpEngineParam engineParam = param != null ? param : new AvpEngineParam();
            manager.setLowRiskSwitch(engineParam.isShowLowrisk());
            manager.setBdeSwitch(engineParam.isUseBdeEngine());
            manager.setOpenUserExperience(engineParam.isOpenUseExperience());
            manager.setScanUsedCache(engineParam.isScanUsedCache());
            openUserExperience = engineParam.isOpenUseExperience();
            // Only the "token" and "lc" entries are read; any other keys are ignored.
            if (paramMap != null) {
                if (paramMap.containsKey("token")) {
                    manager.setToken(paramMap.get("token"));
                }
                if (paramMap.containsKey("lc")) {
                    manager.setLc(paramMap.get("lc"));
                }
            }

            // ACS starts with the scan mode the manager reports now. BDE and the vulnerability
            // scanner follow, the latter loading libcork.so from the SDK's private directory.
            initAcs();
            BdeEngine.getInstance().init(cacheDir);
            File vulnLib = new File(context.getDir(com.baidu.security.engine.avp.AvpConfig.sdkDirName,
                    Context.MODE_PRIVATE), VULN_LIB_NAME);
            vulnReady = VulnScanEngine.getInstance(context).initScanner(vulnLib.getAbsolutePath());

            // 后台拉取安全策略, 扫描模式变化时重新初始化ACS
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    manager.pullSecurityPolicy();
                    // Example: if acsMode is 0 and the pulled policy now reports 1, ACS is
                    // initialized again with mode 1. initAcs is synchronized, so this call cannot
                    // overlap another one.
                    if (manager.getServerScanMode() != acsMode) {
                        initAcs();
                    }
                }
            });
        } catch (Throwable t) {
            // Failures are reported, not thrown, so some engines may stay uninitialized; ensureAcs
            // retries ACS before each scan.
            report(t);
        }
    }

    /**
     * 以服务端下发的扫描模式初始化ACS, 并加载当前本地病毒库
     */
    private synchronized boolean initAcs() {
        int mode = policy().getServerScanMode();
        // acsMode is recorded even when initialization fails, so the background check in init will
        // not retry the same mode.
        acsReady = AcsEngine.getInstance().initialize(mode, cacheDir);
        acsMode = mode;
        Logger.logInfo(SdkConfig.sdkName, "avp engine initAcs mode : " + mode + " ; ready : " + acsReady);
        return acsReady;
    }

    /**
     * 尚未成功初始化, 或病毒库已被升级而未加载时, 重新初始化ACS
     */
    private boolean ensureAcs() {
        EngineConfig library = new EngineConfig(context);
        // A mismatch between the downloaded library version and the one being scanned with means a
        // newer library is on disk but not loaded, so ACS is initialized again.
        if (!acsReady || !library.getLocalLibVersionName().equals(library.getCurrentScanLibVersionName())) {
            return initAcs();
        }
        return true;
    }

    @Override
    public void startScan(List<String> list, IAvpScanEngineListener listener) {
        synchronized (scanLock) {
            // Both flags are reset under the lock; cancel acts only once scanning is true.
            canceled = false;
            scanning = true;
            List<AvpScanResult> results = null;
            try {
                if (listener != null) {
                    listener.onAvpStart();
                }
                results = scan(list);
            } catch (Throwable t) {
                if (!canceled) {
                    report(t);
                }
            } finally {
                // Runs even when scan throws, so a cancel arriving after this point finds no scan
                // to stop.
                scanning = false;
                collector = null;
            }
            // A cancelled scan ends with onAvpCancel only: no progress, finish or end callbacks,
            // and no upload.
            if (canceled) {
                if (listener != null) {
                    listener.onAvpCancel();
                }
                return;
            }
            // If scan threw without a cancel, the listener still gets an empty result list.
            if (results == null) {
                results = new ArrayList<AvpScanResult>();
            }
            // 先询问服务端需要的样本, 监听者拿到的结果即带有该标记
            try {
                verifySamples(results);
            } catch (Throwable t) {
                report(t);
            }
            if (listener != null) {
                // Progress is replayed after the whole scan. For three results the listener sees
                // onAvpProgress(0,3,r0), (1,3,r1), (2,3,r2), then onAvpFinish and onAvpEnd.
                int total = results.size();
                for (int i = 0; i < total; i++) {
                    listener.onAvpProgress(i, total, results.get(i));
                }
                listener.onAvpFinish(results);
                listener.onAvpEnd();
            }
            // Runs whether or not a listener was given.
            afterScan(results);
        }
    }

    /**
     * 运行各引擎并合并结果; 被取消时返回null
     */
    private List<AvpScanResult> scan(List<String> list) throws InterruptedException {
        List<String> paths = new ArrayList<String>();
        if (list != null) {
            for (String path : list) {
                // Drops null or empty paths and repeats but keeps first-seen order. For example,
                // ["a", "", "a", "b"] becomes ["a", "b"].
                if (!TextUtils.isEmpty(path) && !paths.contains(path)) {
                    paths.add(path);
                }
            }
        }
        List<AvpScanResult> results = new ArrayList<AvpScanResult>();
        // With no usable paths no engine runs, and an empty list is returned.
        if (paths.isEmpty()) {
            return results;
        }

        SecurityManager manager = policy();
        boolean useCache = manager.isScanUsedCache();
        ScanCollector scanCollector = new ScanCollector();
        // Published so that cancel can count down this collector's latch.
        collector = scanCollector;

        // 1. 本地ACS, 在其队列线程中异步扫描
        boolean acsSubmitted = false;
        try {
            // submitScan is attempted only if ensureAcs succeeded; when acsSubmitted stays false,
            // step 4 does not wait.
            acsSubmitted = ensureAcs() && AcsEngine.getInstance().submitScan(paths, useCache, scanCollector);
        } catch (Throwable t) {
            report(t);
        }

        // 2. 云查, 同步执行
        if (!canceled && NetworkUtils.isNetworkAvailable(context)) {
            CloudEngineImpl cloud = new CloudEngineImpl();
            cloud.reset();
            cloudEngine = cloud;
            try {
                cloud.startScan(manager.getCloudScanType(), paths, useCache, scanCollector);
            } catch (Throwable t) {
                if (!canceled) {
                    report(t);
                }
            } finally {
                cloudEngine = null;
            }
        }

        // 3. BDE, 策略开启时同步执行
        if (!canceled && manager.getServerAcsScanType() == 1 && NetworkUtils.isNetworkAvailable(context)) {
            BdeEngine bde = BdeEngine.getInstance();
            // 复位上次取消留下的状态
            bde.init(cacheDir);
            bdeRunning = true;
            try {
                bde.startScan(paths, useCache, scanCollector);
            } catch (Throwable t) {
                if (!canceled) {
                    report(t);
                }
            } finally {
                bdeRunning = false;
            }
        }

        // 4. 等待ACS结束
        if (acsSubmitted && !canceled && !scanCollector.awaitAcs()) {
            AcsEngine.getInstance().cancelCurrentTask();
            report(new TimeoutException("acs scan no response in " + ACS_IDLE_TIMEOUT + " ms"));
        }
        if (canceled) {
            return null;
        }

        // 5. 按路径合并
        int filterMode = manager.getScanFilterMode();
        for (String path : paths) {
            AvpScanResult result = new AvpScanResult();
            result.setPath(path);
            // Starts at Unknown, so any engine level above it replaces the level.
            result.setLevel(Unknown);

            ScanResult2 acs = scanCollector.acsResults.get(path);
            if (acs != null) {
                List<AvpThreatInfo> threats = new ArrayList<AvpThreatInfo>();
                if (acs.getThreatInfos() != null) {
                    for (AcsThreatInfo t : acs.getThreatInfos()) {
                        threats.add(toAvp(t.getName(), t.getRating(), t.getPrivacies(), t.getRisks(),
                                t.getStyles(), t.getActions(), t.getBehaviors()));
                    }
                }
                // Engines are merged in the order ACS, cloud, BDE. On a level tie the JSON from
                // the earlier engine stays unless it was null.
                merge(result, acs.getLevel(), acs.getJsonResult(), threats);
            }
            CloudScanResult cloud = scanCollector.cloudResults.get(path);
            if (cloud != null) {
                List<AvpThreatInfo> threats = new ArrayList<AvpThreatInfo>();
                if (cloud.getThreatInfos() != null) {
                    for (CloudThreatInfo t : cloud.getThreatInfos()) {
                        threats.add(toAvp(t.getName(), t.getRating(), t.getPrivacies(), t.getRisks(),
                                t.getStyles(), t.getActions(), t.getBehaviors()));
                    }
                }
                merge(result, cloud.getLevel(), cloud.getJsonResult(), threats);
            }
            com.baidu.security.engine.scan.result.ScanResult2 bde = scanCollector.bdeResults.get(path);
            if (bde != null) {
                List<AvpThreatInfo> threats = new ArrayList<AvpThreatInfo>();
                if (bde.getThreatInfos() != null) {
                    for (ThreatInfo2 t : bde.getThreatInfos()) {
                        threats.add(toAvp(t.getName(), t.getRating(), t.getPrivacies(), t.getRisks(),
                                t.getStyles(), t.getActions(), t.getBehaviors()));
                    }
                }
                merge(result, bde.getLevel(), bde.getJsonResult(), threats);
            }

            // Done after all merges so the hash fields are filled from the chosen engine's JSON or
            // from the five-key lookup.
            result.setJsonResult(completeJson(path, result.getJsonResult()));
            filterLowRisk(result, filterMode);
            // Only results still at LowRisk or above after filtering get the stubborn check.
            if (result.getLevel() >= LowRisk) {
                result.setStubbornVirus(isStubborn(path));
            }
            results.add(result);
        }

        // 6. 为风险结果补充威胁描述
        if (NetworkUtils.isNetworkAvailable(context)) {
            List<AvpThreatInfo> threats = new ArrayList<AvpThreatInfo>();
            for (AvpScanResult result : results) {
                if (result.getLevel() >= LowRisk) {
                    threats.addAll(result.getThreatInfos());
                }
            }
            if (!threats.isEmpty()) {
                getThreatInfoDetail(threats);
            }
        }
        // A cancel during the detail lookup still discards the results.
        return canceled ? null : results;
    }

    /**
     * 合并一个引擎的结果: 取最高等级, jsonResult取自给出最高等级的引擎, 威胁按名称去重
     */
    private static void merge(AvpScanResult result, int level, String json, List<AvpThreatInfo> threats) {
        // Example: start at Unknown with null JSON. ACS gives level L with JSON A, so the result
        // becomes L and A. Cloud gives L with B, and the JSON stays A. BDE gives a higher level
        // with null JSON, so the level rises and A remains.
        if (level > result.getLevel()) {
            result.setLevel(level);
            if (json != null) {
                result.setJsonResult(json);
            }
        } else if (result.getJsonResult() == null && level == result.getLevel()) {
            result.setJsonResult(json);
        }
        // Threats are deduplicated by name, and TextUtils.equals treats two null names as equal. A
        // duplicate replaces the kept entry only if its rating is strictly higher, so ties keep
        // the first engine's entry.
        List<AvpThreatInfo> merged = result.getThreatInfos();
        for (AvpThreatInfo threat : threats) {
            boolean found = false;
            for (int i = 0; i < merged.size(); i++) {
                AvpThreatInfo old = merged.get(i);
                if (TextUtils.equals(old.getName(), threat.getName())) {
                    found = true;
                    if (threat.getRating() > old.getRating()) {
                        merged.set(i, threat);
                    }
                    break;
                }
            }
            if (!found) {
                merged.add(threat);
            }
        }
    }

    private static AvpThreatInfo toAvp(String name, int rating, List<String> privacies, List<String> risks,
                                       List<String> styles, List<String> actions, List<String> behaviors) {
        AvpThreatInfo info = new AvpThreatInfo();
        info.setName(name);
        info.setRating(rating);
        info.setPrivacies(copy(privacies));
        info.setRisks(copy(risks));
        info.setStyles(copy(styles));
        info.setActions(copy(actions));
        info.setBehaviors(copy(behaviors));
        return info;
    }

    private static List<String> copy(List<String> list) {
        // Always returns a new list, empty for null input, so the threat info never holds null
        // lists.
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    /**
     * 结果json须含apkmd5与sha1(魔术md5一并补齐), 所选引擎未给出时由云查五键补上
     */
    private static String completeJson(String path, String json) {
        JSONObject object;
        try {
            // Null or unparsable JSON falls back to an empty object, so the hash fields below are
            // still added.
            object = json != null ? new JSONObject(json) : new JSONObject();
        } catch (JSONException e) {
            object = new JSONObject();
        }
        try {
            // The five-key lookup runs only if apkmd5, sha1 or magic_md5 is empty. keys[0] fills
            // both apkmd5 and magic_md5, keys[1] fills sha1. fill writes only empty fields, so
            // values from the engine's JSON win.
            if (TextUtils.isEmpty(object.optString("apkmd5")) || TextUtils.isEmpty(object.optString("sha1"))
                    || TextUtils.isEmpty(object.optString("magic_md5"))) {
                String[] keys = CloudInfo5KeysMgr.getInstance().get5Keys(path);
                if (keys != null) {
                    fill(object, "apkmd5", keys[0]);
                    fill(object, "magic_md5", keys[0]);
                    fill(object, "sha1", keys[1]);
                }
            }
            // Ensures apkmd5 and sha1 are present even when the lookup returned null; magic_md5
            // may stay absent in that case.
            fill(object, "apkmd5", "");
            fill(object, "sha1", "");
        } catch (JSONException e) {
            FileUtils.logException(e);
        }
        return object.toString();
    }

    private static void fill(JSONObject object, String key, String value) throws JSONException {
        // optString gives "" for a missing key, so missing and empty fields are both filled; a
        // null value is stored as "".
        if (TextUtils.isEmpty(object.optString(key))) {
            object.put(key, value == null ? "" : value);
        }
    }

    /**
     * 低危过滤: 过滤模式含4时显示低危(7为全部显示), 否则(默认3)去掉低危威胁, 仅低危的结果记为安全
     */
    private static void filterLowRisk(AvpScanResult result, int filterMode) {
        // Only bit 4 is tested. Mode 7 has it set and keeps everything; mode 3 lacks it, so
        // low-risk threats are removed.
        if ((filterMode & 4) != 0) {
            return;
        }
        List<String> ignored = new ArrayList<String>();
        Iterator<AvpThreatInfo> iterator = result.getThreatInfos().iterator();
        while (iterator.hasNext()) {
            AvpThreatInfo threat = iterator.next();
            if (threat.getRating() == LowRisk) {
                ignored.add(threat.getName());
                iterator.remove();
            }
        }
        // Only a result whose overall level equals LowRisk is downgraded to safe. A higher level
        // keeps its level, though its low-risk threats are still removed.
        boolean lowRiskOnly = result.getLevel() == LowRisk;
        if (lowRiskOnly) {
            result.setLevel(safe);
        }
        if (lowRiskOnly || !ignored.isEmpty()) {
            // Example: a LowRisk result with a single threat "x" ends at level safe with its
            // threat list empty, and setFilteredJson is called with safe and ["x"].
            result.setFilteredJson(result.getLevel(), ignored);
        }
    }

    /**
     * 顽固病毒: 已激活为设备管理器, 或ACS给出了清除操作
     */
    private boolean isStubborn(String path) {
        if (deviceAdminFlag(path) == 1) {
            return true;
        }
        try {
            // Any operation ACS lists for the path counts as stubborn; an engine error counts as
            // not stubborn.
            String[] operations = AcsEngine.getInstance().getOperations(path);
            return operations != null && operations.length > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    private int deviceAdminFlag(String path) {
        try {
            // Reads the package name from the archive file, so a non-APK path yields 0. Errors
            // here are only logged, not reported.
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
            if (info != null && info.packageName != null
                    && DeviceAdminUtils.findActiveAdmin(context, info.packageName) != null) {
                return 1;
            }
        } catch (Throwable t) {
            FileUtils.logException(t);
        }
        return 0;
    }

    /**
     * 扫描后在后台按策略上报扫描反馈
     */
    private void afterScan(final List<AvpScanResult> results) {
        if (results.isEmpty()) {
            return;
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The policy switch is checked when the task runs. The list is copied before
                    // upload, so later changes to the list by the listener do not affect it.
                    if (openUserExperience && policy().getSfb() == 1) {
                        new AvpRelay().uploadShowResults(new ArrayList<AvpScanResult>(results),
                                getLocalVirusLibraryVersion());
                    }
                } catch (Throwable t) {
                    report(t);
                }
            }
        });
    }

    private void verifySamples(List<AvpScanResult> results) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }
        // Results are grouped by device-admin flag (0 or 1), because each verification request
        // takes one flag. There is one request per flag present.
        Map<Integer, List<SampleVerifyInfo>> byFlag = new HashMap<Integer, List<SampleVerifyInfo>>();
        for (AvpScanResult result : results) {
            String magicMd5 = result.getMagicMd5();
            List<String> names = virusNames(result.getThreatInfos());
            // Skips results below LowRisk, without a magic MD5, or without any named threat.
            if (result.getLevel() < LowRisk || TextUtils.isEmpty(magicMd5) || names.isEmpty()) {
                continue;
            }
            SampleVerifyInfo info = new SampleVerifyInfo();
            info.setVirusNames(names);
            info.setMagicMd5(magicMd5);
            // File.length gives 0 for a missing file, so such a sample is sent with length "0".
            info.setFileLength(String.valueOf(new File(result.getPath()).length()));
            Integer flag = deviceAdminFlag(result.getPath());
            if (!byFlag.containsKey(flag)) {
                byFlag.put(flag, new ArrayList<SampleVerifyInfo>());
            }
            byFlag.get(flag).add(info);
        }
        Set<String> wanted = new HashSet<String>();
        for (Map.Entry<Integer, List<SampleVerifyInfo>> entry : byFlag.entrySet()) {
            List<String> md5s = new SampleUploadManager().verifySamples(entry.getValue(), entry.getKey());
            if (md5s != null) {
                wanted.addAll(md5s);
            }
        }
        for (AvpScanResult result : results) {
            // Matching is by magic MD5, so every result sharing a wanted MD5 is flagged.
            if (wanted.contains(result.getMagicMd5())) {
                result.setSampleWanted(true);
            }
        }
    }

    private static List<String> virusNames(List<AvpThreatInfo> threats) {
        List<String> names = new ArrayList<String>();
        if (threats != null) {
            for (AvpThreatInfo threat : threats) {
                if (!TextUtils.isEmpty(threat.getName()) && !names.contains(threat.getName())) {
                    names.add(threat.getName());
                }
            }
        }
        return names;
    }

    @Override
    public void cancel() {
        // A cancel before or after a scan does nothing.
        if (!scanning) {
            return;
        }
        // Set first so that exceptions thrown by engines as they stop are not reported as errors.
        canceled = true;
        try {
            ScanCollector scanCollector = collector;
            if (scanCollector != null) {
                // Releases awaitAcs at once instead of waiting for the ACS end callback.
                scanCollector.acsDone.countDown();
            }
            AcsEngine.getInstance().cancelCurrentTask();
            CloudEngineImpl cloud = cloudEngine;
            if (cloud != null) {
                cloud.cancelScan();
            }
            if (bdeRunning) {
                BdeEngine.getInstance().cancel();
            }
        } catch (Throwable t) {
            report(t);
        }
    }

    @Override
    public int vulnScanApk(String path) {
        // Returns unknown if the scanner failed to initialize, the native library is unavailable,
        // or the path is empty.
        if (!vulnReady || VulnDroidNative.nativeUnavailable || TextUtils.isEmpty(path)) {
            return VULN_LEVLE_UNKOWN;
        }
        try {
            // Engine code 1 maps to fake ID and 2 to master key; any other code, including 0,
            // counts as safe.
            switch (VulnScanEngine.getInstance(context).scanApk(path)) {
                case 1:
                    return VULN_LEVLE_FAKE_ID;
                case 2:
                    return VULN_LEVLE_MASTER_KEY;
                default:
                    return VULN_LEVLE_SAFE;
            }
        } catch (Throwable t) {
            report(t);
            return VULN_LEVLE_UNKOWN;
        }
    }

    @Override
    public List<AvpVulnRisk> vulnScanOs() {
        List<AvpVulnRisk> risks = new ArrayList<AvpVulnRisk>();
        try {
            // A failure part-way returns the risks gathered so far.
            for (ScanItem item : VulnScanEngine.getInstance(context).getVulnerabilities()) {
                risks.add(new AvpVulnRisk(item.getName(), item.getId()));
            }
        } catch (Throwable t) {
            report(t);
        }
        return risks;
    }

    @Override
    public int updateLocalVirusLibrary(boolean updateLocalVirusLibrary) {
        try {
            int state = AcsEngine.getInstance().updateLocalVirusLibrary(updateLocalVirusLibrary);
            // Only a successful update triggers initAcs; other states are returned unchanged.
            if (state == UPDATE_SUCCESS) {
                // 新病毒库只在初始化时载入引擎
                initAcs();
            }
            return state;
        } catch (Throwable t) {
            report(t);
            return UPDATE_FAIL;
        }
    }

    @Override
    public String getLocalVirusLibraryVersion() {
        try {
            return AcsEngine.getInstance().getLocalVirusLibraryVersion();
        } catch (Throwable t) {
            report(t);
            // An empty string means the version could not be read.
            return "";
        }
    }

    @Override
    public void markUpload(final String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // LinkedHashSet keeps the first-seen order across the three engines and drops
                    // repeated names.
                    Set<String> names = new LinkedHashSet<String>();
                    addNames(names, AcsEngine.getInstance().queryVirusNamesByPath(path));
                    addNames(names, new CloudEngineImpl().queryVirusNamesByPath(path));
                    addNames(names, BdeEngine.getInstance().queryVirusNamesByPath(path));
                    // Nothing is marked or uploaded unless at least one engine knows a virus name
                    // for the path.
                    if (names.isEmpty()) {
                        return;
                    }
                    SampleUploadManager manager = new SampleUploadManager();
                    manager.markUpload(path, new ArrayList<String>(names), deviceAdminFlag(path));
                    manager.uploadSamples();
                } catch (Throwable t) {
                    report(t);
                }
            }
        });
    }

    private static void addNames(Set<String> names, List<String> found) {
        if (found != null) {
            for (String name : found) {
                if (!TextUtils.isEmpty(name)) {
                    names.add(name);
                }
            }
        }
    }

    @Override
    public List<AvpThreatInfo> getThreatInfoDetail(List<AvpThreatInfo> infos) {
        if (infos == null || infos.isEmpty()) {
            return infos;
        }
        try {
            // Queried with the deduplicated names. Each description is copied onto every info with
            // that name, and the same list is returned.
            List<ThreatDes> details = new CloudEngineImpl().queryThreatInfo(virusNames(infos), true);
            if (details != null) {
                for (ThreatDes detail : details) {
                    for (AvpThreatInfo info : infos) {
                        if (detail != null && TextUtils.equals(detail.getName(), info.getName())) {
                            info.setDescription(detail.getDescription());
                        }
                    }
                }
            }
        } catch (Throwable t) {
            report(t);
        }
        return infos;
    }

    /**
     * 异常记录并在后台上报
     */
    private void report(final Throwable t) {
        // Logged synchronously; the upload runs on a background thread with the SDK version name
        // and code read from preferences.
        FileUtils.logException(t);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AvpSdkPreference preference = new AvpSdkPreference(context);
                new ThrowableUploader().uploadAvpSdkThrowables(preference.getSdkVName(),
                        String.valueOf(preference.getSdkVCode()), t);
            }
        });
    }

    /**
     * 收集一次扫描中三个引擎的回调结果
     */
    @ModuleAnnotation("wxgz_safe_main_aar-release")
    private static final class ScanCollector implements ScanCallback, CloudCallback, BdeListener {
        /**
         * ACS callbacks arrive from its queue thread, hence a concurrent map. The cloud and BDE
         * maps are read only after their synchronous startScan calls have returned.
         */
        final Map<String, ScanResult2> acsResults = new ConcurrentHashMap<String, ScanResult2>();
        final Map<String, CloudScanResult> cloudResults = new LinkedHashMap<String, CloudScanResult>();
        final Map<String, com.baidu.security.engine.scan.result.ScanResult2> bdeResults =
                new LinkedHashMap<String, com.baidu.security.engine.scan.result.ScanResult2>();
        /**
         * Count of one, released by onAcsEnd, onAcsCancel or cancel; extra countDown calls have no
         * effect.
         */
        final CountDownLatch acsDone = new CountDownLatch(1);
        /**
         * Time of the last ACS start or progress callback. It begins at construction, so time
         * before ACS starts also counts as idle.
         */
        private volatile long acsActive = System.currentTimeMillis();

        /**
         * 等待ACS结束; 队列线程长时间无回调(可能已退出)时返回false
         */
        boolean awaitAcs() throws InterruptedException {
            // Polls once a second. If 30 s pass after the last start or progress callback, it
            // returns false within about one more second. Steady progress keeps extending the
            // deadline, so a long scan that keeps reporting never times out.
            while (!acsDone.await(1, TimeUnit.SECONDS)) {
                if (System.currentTimeMillis() - acsActive > ACS_IDLE_TIMEOUT) {
                    return false;
                }
            }
            return true;
        }

        private void putAcs(ScanResult2 result) {
            if (result != null && result.getPath() != null) {
                // Keyed by path, so a later result for the same path overwrites an earlier one;
                // onAcsFinish may store again what progress already stored.
                acsResults.put(result.getPath(), result);
            }
        }

        @Override
        public void onAcsStart() {
            acsActive = System.currentTimeMillis();
        }

        @Override
        public void onAcsProgress(int totalCount, int currentIndex, ScanResult2 result) {
            acsActive = System.currentTimeMillis();
            putAcs(result);
        }

        @Override
        public void onAcsFinish(List<ScanResult2> results) {
            if (results != null) {
                for (ScanResult2 result : results) {
                    putAcs(result);
                }
            }
        }

        @Override
        public void onAcsCancel() {
            acsDone.countDown();
        }

        @Override
        public void onAcsEnd() {
            acsDone.countDown();
        }

        @Override
        public void onCloudStart() {
        }

        @Override
        public void onCloudFinish(List<CloudScanResult> results) {
            if (results != null) {
                for (CloudScanResult result : results) {
                    if (result != null && result.getPath() != null) {
                        cloudResults.put(result.getPath(), result);
                    }
                }
            }
        }

        @Override
        public void onCloudCancel() {
        }

        @Override
        public void onCloudEnd() {
        }

        @Override
        public void onBdeStart() {
        }

        @Override
        public void onBdeFinish(List<com.baidu.security.engine.scan.result.ScanResult2> results) {
            if (results != null) {
                for (com.baidu.security.engine.scan.result.ScanResult2 result : results) {
                    if (result != null && result.getPath() != null) {
                        bdeResults.put(result.getPath(), result);
                    }
                }
            }
        }

        @Override
        public void onBdeCancel() {
        }

        @Override
        public void onBdeEnd() {
        }
    }
}

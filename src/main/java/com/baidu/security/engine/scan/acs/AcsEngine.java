/*
 * Wraps a native scan engine in a lazily built singleton that owns one worker thread and a
 * priority queue of scan tasks. submitScan queues an AcsScanTask. The worker takes tasks one at a
 * time, runs scanAll, and moves state between SCANNING and IDLE. cancelCurrentTask flags the
 * running task, which then throws InterruptedException out to the worker loop. initialize must
 * succeed before scanning: it sets up the native engine, its mode and filter, and loads the local
 * library, ending in STATE_IDLE. Native calls in this class are made while holding the AcsNative
 * class lock, and several methods re-run acsInitialize and acsCertValidate just before use.
 */
package com.baidu.security.engine.scan.acs;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.security.acs.AcsNative;
import com.baidu.security.avp.api.IAvpScanEngine;
import com.baidu.security.core.AppContext;
import com.baidu.security.engine.scan.ScanCallback;
import com.baidu.security.engine.scan.ScanConstants;
import com.baidu.security.engine.scan.cache.ScanCache;
import com.baidu.security.engine.cloud.AcsLibUpdateRequest;
import com.baidu.security.engine.cloud.LibUpdater;
import com.baidu.security.engine.scan.config.EngineConfig;
import com.baidu.security.engine.model.EngineVersion;
import com.baidu.security.engine.model.ScanResult2;
import com.baidu.security.engine.model.ThreatInfoConverter;
import com.baidu.security.net.BackgroundExecutor;
import com.baidu.security.util.FileUtils;
import com.baidu.security.util.Logger;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AcsEngine implements ScanConstants {

    /**
     * Built once by getInstance with double-checked locking; volatile so another thread never sees
     * a partly constructed engine.
     */
    private static volatile AcsEngine instance;
    /**
     * Pending tasks, ordered by AcsScanTask.compareTo, which compares creation index, so
     * earlier-created tasks are taken first. The element type is Object, but the worker casts
     * every element to AcsScanTask.
     */
    private PriorityBlockingQueue<Object> scanQueue = new PriorityBlockingQueue<Object>();
    /**
     * The task the worker is running, or null while it waits; written by the worker thread and
     * read by cancelCurrentTask from other threads.
     */
    private AcsScanTask currentTask;
    /**
     * Starts NOT_WORKING. It becomes IDLE after a successful initialize or a finished task,
     * SCANNING while a task runs, and NOT_WORKING again after release.
     */
    private volatile ScanConstants.ScanState state = ScanConstants.ScanState.STATE_NOT_WORKING;
    /**
     * Keeps the worker loop going; this class only reads it, here and through isRunning.
     */
    private volatile boolean running = true;
    /**
     * The only consumer of scanQueue, so tasks run one after another and never in parallel.
     */
    private Thread scanThread = new Thread("ACS_SCAN_THREAD") {
        @Override
        public void run() {
            while (running) {
                try {
                    // take blocks until a task is queued; the cast holds because submitScan only
                    // adds AcsScanTask objects.
                    currentTask = (AcsScanTask) scanQueue.take();
                    state = ScanConstants.ScanState.STATE_SCANNING;
                    // A cancelled task throws InterruptedException out of scanAll or finish,
                    // skipping the two resets below and landing in the catch.
                    currentTask.scanAll();
                    currentTask = null;
                    state = ScanConstants.ScanState.STATE_IDLE;
                } catch (InterruptedException e) {
                    Logger.logDebug(EngineConfig.avpSdkName, "AcsEngine startScan exception : " + e.toString());
                    // 取消的任务结束，扫描线程继续等待下一个任务
                    currentTask = null;
                    state = ScanConstants.ScanState.STATE_IDLE;
                }
            }
        }
    };

    private ScanCache resultCache;
    private AcsNative acsNative;
    private Context context;
    /**
     * Source of the local library path, its version names and the pre-update flag. This is a
     * different class from the scan EngineConfig used for log tags.
     */
    private com.baidu.security.engine.acs.config.EngineConfig localLibrary;

    /**
     * Reachable only through getInstance. Starts the worker, records the native engine version and
     * the current library path in the cache, then schedules a one-time background library update.
     */
    private AcsEngine() {

        resultCache = ScanCache.getInstance();
        context = AppContext.getContext();
        localLibrary = new com.baidu.security.engine.acs.config.EngineConfig(context);

        // A Thread object may only be started once, and this one belongs to the single instance.
        if (!scanThread.isAlive()) {
            scanThread.start();
        }
        // Creating and querying the native engine under the shared class lock keeps it from
        // overlapping scans or updates on other threads.
        synchronized (AcsNative.class) {
            Logger.logDebug(EngineConfig.avpSdkName, "AcsEngine constructor AcsNative ");
            acsNative = new AcsNative();
            String currentLocalscanLibraryPath = localLibrary.getLocalLibPath();
            EngineVersion engineModel = new EngineVersion();
            engineModel.setEngineVersionName(acsNative.acsVersion());
            engineModel.setLibVersionName(currentLocalscanLibraryPath);
            resultCache.saveEngineInfo(engineModel);
            Logger.logDebug(EngineConfig.avpSdkName, "AcsEngine constructor engineModel : " + engineModel.toString());
        }

        // 网络可用且尚未预更新时，在后台线程更新本地病毒库
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Skipped when offline. Setting the pre-update flag before updating means later
                // engine constructions will not trigger this automatic update again.
                if (NetworkUtils.isNetworkAvailable(getContext(AcsEngine.this)) && !getLocalLibrary(AcsEngine.this).isPreUpdate()) {
                    getLocalLibrary(AcsEngine.this).setPreUpdate(true);
                    updateLocalVirusLibrary(true);
                }
            }
        });

    }

    /**
     * Static pass-through setter that returns the value it stored, so a call can sit inside an
     * expression.
     */
    public static ScanConstants.ScanState setState(AcsEngine acsEngine, ScanConstants.ScanState scanState) {
        acsEngine.state = scanState;
        return scanState;
    }

    /**
     * Exposes the live queue, not a copy, so callers can add or remove tasks directly.
     */
    public static PriorityBlockingQueue getScanQueue(AcsEngine acsEngine) {
        return acsEngine.scanQueue;
    }

    public static AcsScanTask getCurrentTask(AcsEngine acsEngine) {
        return acsEngine.currentTask;
    }

    public static Context getContext(AcsEngine o) {
        return o.context;
    }

    public static com.baidu.security.engine.acs.config.EngineConfig getLocalLibrary(AcsEngine acsEngine) {
        return acsEngine.localLibrary;
    }

    /**
     * Frees the native engine under the native lock and marks the engine NOT_WORKING. Returns
     * false only if no native object was ever created.
     */
    public boolean release() {
        synchronized (AcsNative.class) {
            if (null != acsNative) {
                acsNative.acsRelease();
                state = ScanConstants.ScanState.STATE_NOT_WORKING;
                Logger.logInfo(EngineConfig.avpSdkName, "acs engine release engine");
                return true;
            }
        }
        return false;

    }

    public static AcsScanTask setCurrentTask(AcsEngine acsEngine, AcsScanTask acsScanTask) {
        acsEngine.currentTask = acsScanTask;
        return acsScanTask;
    }

    public ScanConstants.ScanState getState() {
        return state;
    }

    /**
     * The running task has already been taken off the queue, so cancel does the real work: it sets
     * the flag that scanAll and finish check, sends onAcsCancel and drops the listener. Tasks
     * still queued are not affected and run later.
     */
    public synchronized void cancelCurrentTask() {
        if (currentTask != null) {
            scanQueue.remove(currentTask);
            currentTask.cancel();
        }
    }

    /**
     * This is the downloaded library's version. It can differ from the version that initialize
     * recorded as loaded into the engine.
     */
    public String getLocalVirusLibraryVersion() {

        String libVersionName = localLibrary.getLocalLibVersionName();

        Logger.logDebug(EngineConfig.avpSdkName, "getLocalVirusLibraryVersion libVersionName : " + libVersionName);
        return libVersionName;
    }


    /**
     * Prefers the cached engine version. If that is empty and a native object exists, it asks the
     * native engine directly after re-running acsInitialize and acsCertValidate. Otherwise it
     * returns the empty cached value.
     */
    public String getEngineVersion() {
        EngineVersion engineModel = resultCache.getEngineInfo();
        if (TextUtils.isEmpty(engineModel.getEngineVersionName())) {
            if (acsNative != null) {
                synchronized (AcsNative.class) {
                    acsNative.acsInitialize(context.getCacheDir().getAbsolutePath());
                    acsNative.acsCertValidate();
                    return acsNative.acsVersion();
                }
            }
        }
        return engineModel.getEngineVersionName();

    }

    public static boolean isRunning(AcsEngine acsEngine) {
        return acsEngine.running;
    }

    /**
     * Reads cached results only and never scans. For example, a cached JSON of
     * {"rating":"4","virus_name":["A","B"]} gives [A, B]. A missing entry, empty JSON, bad JSON or
     * a result with no virus_name key (clean files have none) returns null, because getJSONArray
     * throws and the exception is caught.
     */
    public List<String> queryVirusNamesByPath(String path) {
        List<String> virusName = null;
        ScanResult2 cachedResult = resultCache.getCachedResult(path);
        if (null != cachedResult) {
            String jsonResult = cachedResult.getJsonResult();
            if (!TextUtils.isEmpty(jsonResult)) {
                try {
                    JSONObject object = new JSONObject(jsonResult);
                    JSONArray avVirusName = object.getJSONArray("virus_name");
                    if (null != avVirusName) {
                        virusName = new ArrayList<String>();
                        for (int i = 0; i < avVirusName.length(); i++) {
                            virusName.add(avVirusName.optString(i));
                        }
                    }
                } catch (JSONException e) {
                    FileUtils.logException(e);
                }
            }
        }
        Logger.logInfo(EngineConfig.avpSdkName, "queryVirusNamesByPath from acs, path : " + path + " , virusNames : " + ((null == virusName) ? "" : virusName.toString()));
        return virusName;
    }

    public static AcsEngine getInstance() {
        if (instance == null) {
            synchronized (AcsEngine.class) {
                if (instance == null) {
                    instance = new AcsEngine();
                }
            }
        }

        return instance;
    }

    /**
     * Returns false only when no native object exists. Otherwise it queues the task and returns at
     * once; results reach the listener later on the worker thread.
     */
    public boolean submitScan(List<String> paths, boolean useCache, ScanCallback listener) {
        if (null == acsNative) {
            return false;
        }
        AcsScanTask acsScanTask = new AcsScanTask(acsNative, paths, useCache, listener);
        scanQueue.add(acsScanTask);
        return true;
    }

    // 更新ACS引擎库文件
    public int updateLocalVirusLibrary(boolean isManual) {
        // The engine class lock stops two update checks from running together. It is not the
        // native lock, so scans are not blocked while the check runs.
        int updateState;
        synchronized (AcsEngine.class) {
            updateState = new LibUpdater().checkLibUpdate(new AcsLibUpdateRequest(isManual));
            Logger.logDebug(EngineConfig.avpSdkName, "updateLocalVirusLibrary updateState  : " + updateState);
        }
        // On success the native engine is re-initialised and its version is recorded with the new
        // library path. All cached results are then cleared, so useCache scans stop returning
        // verdicts made with the old library.
        if (IAvpScanEngine.UPDATE_SUCCESS == updateState) {
            String currentLocalscanLibraryPath = localLibrary.getLocalLibPath();
            EngineVersion engineModel = new EngineVersion();
            synchronized (AcsNative.class) {
                acsNative.acsInitialize(context.getCacheDir().getAbsolutePath());
                acsNative.acsCertValidate();
                engineModel.setEngineVersionName(acsNative.acsVersion());
                engineModel.setLibVersionName(currentLocalscanLibraryPath);
            }
            resultCache.saveEngineInfo(engineModel);
            Logger.logDebug(EngineConfig.avpSdkName, "AcsEngine updateLocalVirusLibrary success, update acs engine table : " + engineModel.toString());

            Logger.logDebug(EngineConfig.avpSdkName, "updateLocalVirusLibrary success, delete all old localscan history and cloud cache");
            resultCache.clearScanCache();
        }

        return updateState;
    }

    /**
     * Returns null when no native object exists; otherwise it re-initialises and then makes a
     * static native lookup for the path.
     */
    public String[] getOperations(String path) {
        synchronized (AcsNative.class) {
            if (acsNative == null) {
                return null;
            }
            acsNative.acsInitialize(context.getCacheDir().getAbsolutePath());
            acsNative.acsCertValidate();
            return AcsNative.dfcGetOperations(path);
        }
    }

    /**
     * Runs a fixed sequence: native load check, cache dir check, temp cleanup, acsInitialize,
     * acsSetMode, acsSetFilter, then library load. The first failure returns false, and the log
     * notes the step. Everything runs under the native lock, so no scan sees a half-configured
     * engine.
     */
    public boolean initialize(int scanMode, String cacheDir) {
        Logger.logDebug(EngineConfig.avpSdkName, "initialize scanMode  : " + scanMode);
        synchronized (AcsNative.class) {
            ScanConstants.ResultCode initCode = ScanConstants.ResultCode.SUCCESS;

            String currentLocalscanLibraryPath = localLibrary.getLocalLibPath();
            Logger.logDebug(EngineConfig.avpSdkName, "initialize load acs lib path : " + currentLocalscanLibraryPath);
            // An empty path means no library has been downloaded, so it falls back to init.tgs in
            // the SDK's private directory.
            if (TextUtils.isEmpty(currentLocalscanLibraryPath)) {
                currentLocalscanLibraryPath = new File(context.getDir(EngineConfig.avpSdkDirName, Context.MODE_PRIVATE), "init.tgs").getAbsolutePath();
                Logger.logDebug(EngineConfig.avpSdkName, "initialize acs lib not update yet, use default init.tg " + currentLocalscanLibraryPath);
            }
            Logger.logDebug(EngineConfig.avpSdkName, "initialize mEngineState : " + state);
            int initResult;
            // A new native object replaces the one from the constructor. The static sIsInitFail
            // flag is checked next and stops setup before any native call.
            acsNative = new AcsNative();

            if (AcsNative.sIsInitFail) {
                initCode = ResultCode.FAIL_ENGINE_ERROR;
                Logger.logDebug(EngineConfig.avpSdkName, "initialize AcsNative.sIsInitFail step : " + initCode);
                return false;
            }
            File file = new File(cacheDir);
            // A missing path and a plain file both fail here.
            if (!file.isDirectory()) {
                initCode = ResultCode.FAIL_ENGINE_ERROR;
                Logger.logDebug(EngineConfig.avpSdkName, "initialize cacheDir step : " + initCode);
                return false;
            }
            // 删除临时文件
            File[] files = file.listFiles();
            // listFiles returns null on an I/O error, in which case no cleanup happens.
            if (files != null) {
                for (File f : files) {
                    if (f.getName().contains("acs-temp-dex")) {
                        f.delete();
                    }
                }
            }
            initResult = acsNative.acsInitialize(file.getAbsolutePath());

            acsNative.acsCertValidate();

            Logger.logDebug(EngineConfig.avpSdkName, "initialize acsInitialize num1 : " + initResult);

            // Native setup calls report success as 0.
            if (initResult != 0) {
                initCode = ResultCode.FAIL_ENGINE_ERROR;
                Logger.logDebug(EngineConfig.avpSdkName, "initialize acsInitialize  step : " + initCode);
                return false;
            }

            int modeResult = acsNative.acsSetMode(scanMode);
            Logger.logDebug(EngineConfig.avpSdkName, "initialize acsSetMode :" + scanMode + " ; num2 : " + modeResult);
            // From this step on, a failure releases the native engine first. An
            // UnsatisfiedLinkError from that release is only printed, so the method still returns
            // false.
            if (modeResult != 0) {
                try {
                    acsNative.acsRelease();
                } catch (UnsatisfiedLinkError error) {
                    error.printStackTrace();
                }

                initCode = ResultCode.FAIL_ENGINE_ERROR;
                Logger.logDebug(EngineConfig.avpSdkName, "initialize acsSetMode  step : " + initCode);
                return false;
            }

            int filterResult = acsNative.acsSetFilter(7);
            Logger.logDebug(EngineConfig.avpSdkName, "initialize acsSetFilter num3 : " + filterResult);
            // Same release-then-fail path as a mode failure.
            if (filterResult != 0) {
                try {
                    acsNative.acsRelease();
                } catch (UnsatisfiedLinkError error) {
                    error.printStackTrace();
                }

                initCode = ResultCode.FAIL_ENGINE_ERROR;
                Logger.logDebug(EngineConfig.avpSdkName, "initialize acsSetFilter  step : " + initCode);
                return false;
            }

            // The versions are recorded before the library loads, and buildResultJson later reads
            // them for sig_id and engine_version. The "" concatenation turns a null engine version
            // into the text null.
            localLibrary.setCurrentScanLibVersionName(localLibrary.getLocalLibVersionName());
            EngineVersion engineModel = resultCache.getEngineInfo();
            localLibrary.setCurrentScanEngineVersion("" + engineModel.getEngineVersionName());
            int databaseResult = acsNative.acsUpdateDatabase(currentLocalscanLibraryPath);
            Logger.logDebug(EngineConfig.avpSdkName, "initialize acsUpdateDatabase currentLocalscanLibraryPath : " + currentLocalscanLibraryPath + " ; num4 : " + databaseResult + " ; setCurrentLocalscanEngine : " + engineModel.getEngineVersionName()
                    + " ; LocalLibraryVersionName : " + localLibrary.getLocalLibVersionName());
            if (0 != databaseResult) {
                try {
                    acsNative.acsRelease();
                } catch (UnsatisfiedLinkError error) {
                    error.printStackTrace();
                }
                // A library load failure is reported as FAIL_LOCAL_LIB_ERROR instead of
                // FAIL_ENGINE_ERROR.
                initCode = ResultCode.FAIL_LOCAL_LIB_ERROR;
                Logger.logDebug(EngineConfig.avpSdkName, "initialize acsUpdateDatabase  step : " + initCode);
                return false;
            }
            // Threat descriptions are loaded and the state set to IDLE only after every step has
            // succeeded.
            ThreatInfoConverter.loadDescriptions();
            state = ScanConstants.ScanState.STATE_IDLE;
            Logger.logDebug(EngineConfig.avpSdkName, "initialize SUCCESS  : " + initCode);
            return true;
        }
    }

}

/*
 * A process-wide singleton that reports known system and APK vulnerabilities. scanApk runs the
 * native scanner on an APK path and maps its text result to a level; initScanner must run first to
 * create that scanner. getVulnerabilities instead compares the OS release and SDK level against
 * fixed bounds to build a bitmask. It computes that bitmask once and keeps the resulting list in a
 * static field for the life of the process.
 */
package com.baidu.security.engine.vuln;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.droidsploit.VulnDroidNative;
import com.baidu.security.avp.api.IAvpScanEngine;
import com.baidu.security.engine.avp.AvpConfig;
import com.baidu.security.engine.result.ScanItem;
import com.baidu.security.util.BuildInfo;
import com.baidu.security.util.Logger;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 本地漏洞扫描引擎, 封装对原生扫描类调用的方法
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class VulnScanEngine implements ScanEngine {
    private Context context;
    private static volatile VulnScanEngine instance = null;
    private ScanEngine.EngineState state = ScanEngine.EngineState.STATE_NOT_WORKING;
    private static final String TAG = AvpConfig.sdkName;
    private static final boolean DEBUG = AvpConfig.debugEnabled;

    private static VulnDroidNative nativeScanner;

    private static List<ScanItem> cachedResults = null;

    private VulnScanEngine(Context context) {
        // Keeps the application context, so the singleton never holds the caller's own context.
        this.context = context.getApplicationContext();
    }

    /**
     * Uses double-checked locking on the volatile instance. A context passed on any later call is
     * ignored.
     */
    public static VulnScanEngine getInstance(Context context) {
        if (instance == null) {
            synchronized (VulnScanEngine.class) {
                if (instance == null) {
                    instance = new VulnScanEngine(context);
                }
            }
        }
        return instance;
    }

    /**
     * initScanner must have run first unless the native library is flagged unavailable, in which
     * case the result is always the safe level. Prefix matching ignores case: "MasterKey#x" gives
     * the master-key level, and any other text counts as safe.
     */
    public int scanApk(String apk) {
        String info = null;
        if (!VulnDroidNative.nativeUnavailable) {
            info = nativeScanner.vulnScanApk(apk);
        }
        int level = IAvpScanEngine.VULN_LEVLE_SAFE;
        if (!TextUtils.isEmpty(info)) {
            String lowerCase = info.toLowerCase();
            if (lowerCase.startsWith("fakeid#")) {
                level = IAvpScanEngine.VULN_LEVLE_FAKE_ID;
            } else if (lowerCase.startsWith("masterkey#")) {
                level = IAvpScanEngine.VULN_LEVLE_MASTER_KEY;
            }
        }
        return level;
    }

    public boolean initScanner(String lib) {
        nativeScanner = new VulnDroidNative(lib);
        // Always returns true and moves the state from not working to idle.
        state = ScanEngine.EngineState.STATE_IDLE;
        return true;
    }

    public List<ScanItem> getVulnerabilities() {
        if (cachedResults == null) {
            int result = 0;
            String brand = BuildInfo.getBrand(context).toLowerCase();
            // MAX_VALUE stays when RELEASE cannot be parsed, which makes both bound checks below
            // false, so no vulnerability is reported.
            int releaseVersion = Integer.MAX_VALUE;
            int sdkVersion = android.os.Build.VERSION.SDK_INT;
            try {
                String release = android.os.Build.VERSION.RELEASE.replace(".", "");
                releaseVersion = Integer.parseInt(release);
                // 将版本号统一为三位数，如 4.4 -> 440
                if (releaseVersion <= 10) {
                    releaseVersion = releaseVersion * 10;
                }
                // Both steps can apply to one value: "4" becomes 4, then 40, then 400. "5.0.2"
                // becomes 502 and is left as is.
                if (releaseVersion <= 100) {
                    releaseVersion = releaseVersion * 10;
                }
            } catch (NumberFormatException exception) {
                Logger.logInfo(AvpConfig.sdkName, " vulnScanOs exception : " + exception.getMessage());
            }
            // Both the normalised release and SDK_INT must be below their bounds. For example, 4.3
            // (430) with SDK 18 sets bit 2 here and bit 1 below.
            if (releaseVersion < 440 && sdkVersion < 19) {
                result |= 2;
            }
            // For example, 4.4 (440) with SDK 19 fails the check above and sets only bit 1.
            if (releaseVersion < 500 && sdkVersion < 21) {
                result |= 1;
            }
            if (DEBUG) {
                Logger.logInfo(TAG, "Brand = " + brand + "  sdkVersion = " + releaseVersion + "    Build.VERSION.RELEASE = " + android.os.Build.VERSION.RELEASE + "  sdkInt = " + sdkVersion + "    vulnResult = " + result);
            }
            // The cache is static, so later calls return this same list object without checking
            // the OS again.
            cachedResults = buildVulnList(result);
        }
        return cachedResults;
    }

    private List<ScanItem> buildVulnList(int result) {
        List<ScanItem> list = new ArrayList<ScanItem>();
        // Bit 1 adds FakeID and bit 2 adds MasterKey. The sort that follows uses ScanItem's own
        // ordering.
        if ((1 & result) == 1) {
            list.add(new ScanItem("FakeID", 1));
        }
        if ((2 & result) == 2) {
            list.add(new ScanItem("MasterKey", 2));
        }
        Collections.sort(list);
        return list;
    }
}

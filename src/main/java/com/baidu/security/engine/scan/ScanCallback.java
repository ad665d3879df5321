/*
 * Declares the listener a scan reports to: its start, progress per result with the total count and
 * current index, the final result list, cancellation, and its end.
 */
package com.baidu.security.engine.scan;

import com.baidu.security.engine.model.ScanResult2;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public interface ScanCallback {
    void onAcsStart();

    void onAcsProgress(int totalCount, int currentIndex, ScanResult2 result);

    void onAcsFinish(List<ScanResult2> results);

    void onAcsCancel();

    void onAcsEnd();
}

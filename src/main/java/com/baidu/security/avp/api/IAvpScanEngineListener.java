/*
 * Callbacks a scan engine reports to: start, per-item progress with index and total, cancel, end,
 * and a finish that carries the result list.
 */
package com.baidu.security.avp.api;

import com.baidu.security.avp.api.model.AvpScanResult;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public interface IAvpScanEngineListener {

    public abstract void onAvpCancel();

    public abstract void onAvpEnd();

    public abstract void onAvpFinish(List<AvpScanResult> list);

    public abstract void onAvpProgress(int index, int total, AvpScanResult result);

    public abstract void onAvpStart();
}

package com.baidu.security.engine.scan;

import com.baidu.security.engine.scan.result.ScanResult2;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

/**
 * BDE事件通知接口
 *
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public interface BdeListener {

    /**
     * bde扫描开始
     *
     */
    void onBdeStart();

    /**
     * bde扫描结束
     *
     */
    void onBdeEnd();

    /**
     * bde扫描经人取消
     *
     */
    void onBdeCancel();

    /**
     * bde扫描完成
     *
     * @param scanResults 扫描结果列表
     */
    void onBdeFinish(List<ScanResult2> scanResults);
}

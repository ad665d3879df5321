/*
 * Callback contract for file downloads: a start notice, integer progress reports, then either
 * success or failure.
 */
package com.baidu.security.net;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public interface DownloadListener {

    public void onStart();

    public void onProgress(int progress);

    public void onSuccess();

    public void onFailure();

}

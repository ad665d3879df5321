/*
 * Background task that reports rooted devices. When DeviceInfo.isRooted returns true, doBackground
 * fills a BaseReport, builds its JSON with the app key and returns the encrypted text. onSuccess
 * sends a non-empty result as report type 54. A device that is not rooted, or a missing context,
 * gives null, and then nothing is sent.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.text.TextUtils;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHelper;
import org.xutils.common.task.AbsTask;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class SecurityStatusTask extends AbsTask<String> {

    public SecurityStatusTask() {
        super();
    }

    @Override
    public String doBackground() {
        Context c = WxgzHelper.getInstance()
                .getContext();
        if (c == null) {
            return null;
        }

        boolean rooted = DeviceInfo.isRooted();
        String result = null;

        if (rooted) {
            BaseReport rep = new BaseReport();
            SafeUtils.fillBaseInfo(c, rep, null);
            String json = SafeUtils.buildBaseJson(rep, WxgzHelper.getInstance()
                    .getAppkey());
            result = SafeUtils.encryptDesBase64(json);
        }

        return result;
    }

    @Override
    public void onSuccess(String result) {
        if (!TextUtils.isEmpty(result)) {
            ReportManager.Holder.INSTANCE.sendReport(54, result);
        }
    }

    @Override
    public void onError(Throwable ex, boolean isCallbackError) {
    }

}

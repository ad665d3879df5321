/*
 * Builds an encrypted account report on a background thread and sends it as report type 65 once
 * the task succeeds. doBackground takes the context and account from WxgzHelper, checks that type
 * 65 is enabled for this device id, turns the account into JSON and DES-encrypts it to Base64.
 * onSuccess forwards any non-empty result to the ReportManager singleton.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.text.TextUtils;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHelper;
import org.xutils.common.task.AbsTask;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class AccountReportTask extends AbsTask<String> {
    @Override
    public void onSuccess(String base64) {
        if (!TextUtils.isEmpty(base64)) {
            ReportManager.Holder.INSTANCE.sendReport(65,base64);
        }
    }

    @Override
    public void onError(Throwable ex, boolean isCallbackError) {

    }

    @Override
    public String doBackground() {
        Context context = WxgzHelper.getInstance().getContext();
        // A null result from any early return makes onSuccess send nothing, and failures in
        // onError are dropped silently.
        if (context == null) return null;
        String account = WxgzHelper.getInstance().getAccount();
        // getAccount must not return null here. An empty account stops the task before any device
        // check.
        if (account.isEmpty()) return null;

        boolean isAllow = ReportManager.isReportEnabled(65, DeviceInfo.getDeviceId(context));
        String base64 = null;
        if (isAllow) {
            AccountRequest request = new AccountRequest();
            request.account = account;
            String data = SafeUtils.buildFreqAccountJson(context, request);
            if (data != null) {
                base64 = SafeUtils.encryptDesBase64(data);
            }
        }
        return base64;
    }
}

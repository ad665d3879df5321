/*
 * Background xUtils task that checks one URL against the cached URL rules and reports it when no
 * rule matches. doBackground copies the rules from AppCache and scans for the first match. On a
 * miss it fills a UrlReport, writes it as JSON with the app key and the URL, and returns the
 * encrypted text. onSuccess sends any non-empty result as report type 33.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.text.TextUtils;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHelper;
import org.xutils.common.task.AbsTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class DangerUrlCheckTask extends AbsTask<String> {

    public final String url;

    public DangerUrlCheckTask(String url) {
        super();
        this.url = url;
    }

    @Override
    public String doBackground() {
        Context c = WxgzHelper.getInstance()
                .getContext();
        String result = null;
        if (c == null) {
            return null;
        }

        AppCache ac = AppCache.Holder.INSTANCE;
        // The scan runs over a copy of the shared rule list, so the loop sees a fixed snapshot
        // rather than the live list.
        ArrayList<UrlRule> rules = new ArrayList<>(ac.urlRules);
        // With no rules loaded nothing is reported, even for a URL that every rule would miss.
        if (rules.isEmpty()) {
            return null;
        }

        // first rule matching the url; type 2 matches by suffix, others exactly
        UrlRule hit = null;
        for (int i = 0; i < rules.size(); i++) {
            UrlRule rule = rules.get(i);
            if (rule.matchType == 2 ? url.endsWith(rule.pattern) : url.equals(rule.pattern)) {
                hit = rule;
                break;
            }
        }

        if (hit == null) {
            UrlReport info = new UrlReport();
            info.dangerUrl = url;
            SafeUtils.fillBaseInfo(c, info, null);
            String appKey = WxgzHelper.getInstance()
                    .getAppkey();
            JSONObject json = new JSONObject();
            try {
                // org.json's put with a null value removes the key, so null values are written as
                // "" to keep the field present.
                if (appKey == null) {
                    json.put("appKey", "");
                } else {
                    json.put("appKey", appKey);
                }

                SafeUtils.putBaseFields(json, info);

                String dangerUrl = info.dangerUrl;
                if (dangerUrl == null) {
                    json.put("dangerUrl", "");
                } else {
                    json.put("dangerUrl", dangerUrl);
                }
            } catch (JSONException e) {
            }

            String str = json.toString();
            if (str != null) {
                result = SafeUtils.encryptDesBase64(str);
            }
            String uploadLog = "upload=" + str;
        }
        return result;
    }

    @Override
    public void onSuccess(String result) {
        if (!TextUtils.isEmpty(result)) {
            ReportManager.Holder.INSTANCE.sendReport(33, result);
        }
    }

    @Override
    public void onError(Throwable ex, boolean isCallbackError) {
    }

}

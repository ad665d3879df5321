/*
 * Reports SDK throwables to the server. Each call turns the throwable and its cause chain into
 * text and saves it in ThrowableCache, and only on Wi-Fi it then tries to send every cached entry.
 * An entry is deleted from the cache only after a non-empty response, so reports recorded while
 * offline, or whose upload failed, stay queued for a later call. Each entry gets its own
 * AvpExcepCollectRequest, which carries the version name and code of the current call.
 */
package com.baidu.security.avp.relay;

import android.text.TextUtils;

import com.baidu.security.core.AppContext;
import com.baidu.security.avp.cache.ThrowableCache;
import com.baidu.security.config.SdkConfig;
import com.baidu.security.net.HybridHttpClient;
import com.baidu.security.net.report.ReportUrls;
import com.baidu.security.util.FileUtils;
import com.baidu.security.util.Logger;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 收集avp sdk异常的信息，并且上传到服务器
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ThrowableUploader {
    // 上报地址
    private static String uploadUrl = ReportUrls.getBaseUrl() + "v1/security/abnormal";

    /**
     * One client per uploader, reused for every entry sent in a call.
     */
    private HybridHttpClient httpClient;

    public ThrowableUploader(){
        httpClient = new HybridHttpClient();
    }


    /**
     * avp sdk向服务器发送异常信息
     * @param avpSdkVName avp sdk版本名
     * @param avpSdkVCode avp sdk版本号
     * @param e  异常信息
     */


    public void uploadAvpSdkThrowables(String avpSdkVName, String avpSdkVCode , Throwable e) {

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // The top throwable is printed first. The loop then walks getCause until it reaches null
        // and prints each cause's own trace after it.
        e.printStackTrace(printWriter);
        Throwable cause = e.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        String throwbleMsg = stringWriter.toString();

        Logger.logInfo(SdkConfig.sdkName,"uploadAvpSdkThrowables avpSdkVName : " + avpSdkVName + " ; avpSdkVCode : " + avpSdkVCode);
        Logger.logInfo(SdkConfig.sdkName,"uploadAvpSdkThrowables throwbleMsg : " + throwbleMsg  );

        // The text is saved before the network check, so the report is kept even when it cannot be
        // sent now.
        ThrowableCache.getInstance().saveThrowable(throwbleMsg);
        //只在wifi的情况下上报
        if (!NetworkUtils.isWifiConnected(AppContext.getContext())) {
            return;
        }

        // The cache is read after saving, so the map holds the throwable from this call along with
        // older ones.
        Map<Integer, String> throwables = ThrowableCache.getInstance().getThrowables();

        if (throwables != null && throwables.size() > 0) {
            Set<Map.Entry<Integer, String>> entries = throwables.entrySet();
            Iterator<Map.Entry<Integer, String>> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, String> next = iterator.next();
                Logger.logInfo(SdkConfig.sdkName,"uploadAvpSdkThrowables post entry " + next.toString());
                try{

                    // Older entries are sent with the version name and code passed to this call,
                    // not the ones in effect when they were recorded.
                    AvpExcepCollectRequest collectRequest = new AvpExcepCollectRequest(avpSdkVName,avpSdkVCode,next.getValue());
                    String response = httpClient.requestPost(uploadUrl + collectRequest.buildHttpUrlParams(), collectRequest.getEncryptedBody());
                    Logger.logInfo(SdkConfig.sdkName," uploadAvpSdkThrowables response :  " + response );
                    // Any non-empty response counts as delivered. An empty response or an
                    // exception leaves the entry cached for the next call.
                    if(!TextUtils.isEmpty(response)){
                        ThrowableCache.getInstance().deleteThrowable(next.getKey());
                    }
                }catch (Exception exception){
                    // A failure on one entry is logged, and the loop moves on to the next entry.
                    FileUtils.logException(exception);
                }
            }

        }

    }


}

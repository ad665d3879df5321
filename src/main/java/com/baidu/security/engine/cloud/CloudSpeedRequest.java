/*
 * Builds the signed, encrypted upload that carries cached cloud-scan results. The caller passes
 * the JSON body in. buildRequestUrl produces the query string with app key, timestamp, signature
 * and a message id. getEncryptedPayload gzips the body as UTF-8 and encrypts it through
 * CloudInfo5KeysMgr. LibUpdater.reportCloudSpeed appends the query string to its base URL and
 * posts the payload.
 */
package com.baidu.security.engine.cloud;

import com.baidu.security.engine.scan.config.EngineConfig;
import com.baidu.security.engine.cloud.algorithm.impl.CloudInfo5KeysMgr;
import com.baidu.security.net.report.ReportItem;
import com.baidu.security.util.GzipUtils;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CloudSpeedRequest extends ReportItem {
    /**
     * Plain JSON body. It is both signed in buildSign and compressed in getEncryptedPayload, so
     * the signature is computed over the uncompressed text.
     */
    private String post;

    public CloudSpeedRequest(String post) {
        super(NetworkUtils.getAppKey(), NetworkUtils.getAppSecret());
        this.post = post;
    }

    /**
     * Returns only the query part, starting with "?", for the caller to append. msg_id is a fresh
     * random UUID on every call, so two calls never give the same string.
     */
    public String buildRequestUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("?appkey=");
        sb.append(getAppKey());
        sb.append("&timestamp=");
        sb.append(getTimestamp());
        sb.append("&sign=");
        sb.append(getSign());
        sb.append("&msg_id=");
        sb.append(UUID.randomUUID().toString());
        return sb.toString();
    }

    /**
     * Signs by joining app key, timestamp, body and secret key with no separators and returning
     * the MD5 string of the result. For example, key "k", timestamp "1", body "[]" and secret "s"
     * give md5("k1[]s").
     */
    @Override
    public String buildSign() {
        StringBuilder sb = new StringBuilder();
        sb.append(getAppKey());
        sb.append(getTimestamp());
        sb.append(this.post);
        sb.append(getSecretKey());
        String source = sb.toString();
        String tag = EngineConfig.avpSdkName;
        StringBuilder beforeSign = new StringBuilder();
        beforeSign.append(" AcsCloudSpeedRequest before sign, s : ");
        beforeSign.append(source);
        Logger.logInfo(tag, beforeSign.toString());
        String sign = Md5Utils.md5String(source);
        StringBuilder afterSign = new StringBuilder();
        afterSign.append("AcsCloudSpeedRequest sign  : ");
        afterSign.append(sign);
        Logger.logInfo(EngineConfig.avpSdkName, afterSign.toString());
        return sign;
    }

    // Gzips the post body and encrypts it for the cloud
    public byte[] getEncryptedPayload() {
        StringBuilder sb = new StringBuilder();
        sb.append(" AcsCloudSpeedRequest post : ");
        sb.append(this.post);
        Logger.logInfo(EngineConfig.avpSdkName, sb.toString());
        // If compression throws, compressed stays null and that null is what gets passed to
        // cecEncData.
        byte[] compressed = null;
        try {
            compressed = GzipUtils.compress(this.post.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        return CloudInfo5KeysMgr.getInstance().cecEncData(compressed);
    }
}

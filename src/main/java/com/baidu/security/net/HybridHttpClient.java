package com.baidu.security.net;

import com.baidu.security.config.SdkConfig;
import com.baidu.security.util.FileUtils;
import com.baidu.security.util.Logger;
import com.wangsu.muf.plugin.ModuleAnnotation;

import android.accounts.NetworkErrorException;

import java.io.File;
import java.io.IOException;

import javax.net.ssl.SSLException;

/**
 * http/https 通用接口
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class HybridHttpClient {

    private static final String TAG = SdkConfig.sdkName;
    /**
     * Both clients are created eagerly with the instance and shared by all of its calls.
     */
    private ProtocolClient httpsClient = new ProtocolClient(ProtocolClient.Protocol.HTTPS);
    private ProtocolClient httpClient = new ProtocolClient(ProtocolClient.Protocol.HTTP);

    public String requestGet(String url) throws IOException, InterruptedException, NetworkErrorException {
        String result = null;
        if (url.startsWith("https://")) {
            try {
                if (httpsClient != null) {
                    result = httpsClient.requestGet(url);
                }
            } catch (SSLException e) {
                if (SdkConfig.debugEnabled) {
                    e.printStackTrace();
                }
                Logger.logInfo(TAG, " requestForGet by https SSLHandshakeException");
            }
        } else {
            result = httpClient.requestGet(url);
        }
        return result;
    }

    public String requestPost(String url, byte[] data) throws IOException, InterruptedException, NetworkErrorException {
        String result = null;

        if (url.startsWith("https://")) {
            try {
                if (httpsClient != null) {
                    result = httpsClient.requestPost(url, data);
                }
            } catch (SSLException e) {
                if (SdkConfig.debugEnabled) {
                    e.printStackTrace();
                }
                Logger.logInfo(TAG, " requestForPost by https SSLHandshakeException");
            }
        } else {
            result = httpClient.requestPost(url, data);
        }
        return result;
    }

    /**
     * Fires onStart before any network work and then exactly one of onSuccess or onFailure, unless
     * an exception other than SSLException escapes, in which case neither final callback runs; a
     * null listener is allowed and skipped.
     */
    public boolean downloadFile(String url, String method, File file, DownloadListener l) throws IOException, InterruptedException, NetworkErrorException {
        if (l != null) {
            l.onStart();
        }

        boolean result = false;

        if (url.startsWith("https://")) {
            try {
                if (httpsClient != null) {
                    // HTTPS downloads get a 30,000 ms timeout set on the shared client before each
                    // download; the HTTP branch sets no timeout here.
                    httpsClient.setTimeout(30 * 1000);
                    result = httpsClient.downloadFile(url, method, file, l);
                }
            } catch (SSLException e) {
                Logger.logInfo(TAG, " ============downloadFile by https SSLException================ e : " + e.getMessage());
                FileUtils.logException(e);
                Logger.logInfo(TAG, " downloadFile by Exception, " + e.toString());
            }
        } else {
            result = httpClient.downloadFile(url, method, file, l);
        }


        // An SSLException leaves result false, so the listener is told of failure rather than
        // seeing the exception.
        if (result) {
            if (l != null) {
                l.onSuccess();
            }
        } else {
            if (l != null) {
                l.onFailure();
            }
        }
        return result;
    }

    public boolean uploadFile(String url, String filepath) throws IOException, InterruptedException, NetworkErrorException {
        boolean result = false;

        if (url.startsWith("https://")) {
            try {
                if (httpsClient != null) {
                    result = httpsClient.uploadFile(url, filepath);
                }
            } catch (SSLException e) {
                if (SdkConfig.debugEnabled) {
                    e.printStackTrace();
                }
                Logger.logInfo(TAG, " postUploadFile by https SSLHandshakeException");
            }
        } else {
            result = httpClient.uploadFile(url, filepath);
        }

        return result;
    }

    public void close() {
        httpsClient.close();
        httpClient.close();
    }

}

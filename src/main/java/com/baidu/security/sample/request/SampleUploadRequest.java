/*
 * Builds the query string for uploading one backed-up sample file. It carries the app key, a
 * timestamp, the device id, the encrypted list of virus names, the file type, the package name,
 * two MD5 values, the device manager flag and a signature. buildSign hashes the same app key,
 * timestamp, device id and file MD5 together with the secret.
 */
package com.baidu.security.sample.request;

import android.content.pm.PackageInfo;

import com.baidu.security.core.AppContext;
import com.baidu.security.net.report.ReportItem;
import com.baidu.security.sample.config.SampleConfig;
import com.baidu.security.util.CryptoUtils;
import com.baidu.security.util.DeviceInfo;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SampleUploadRequest extends ReportItem {


    private String sampleFilePath;
    private List<String> virusNames;
    private String deviceId;
    private int deviceManagerFlag;

    private String fileMd5;


    /**
     * Hashes the whole file once here, so buildSign and buildUrlParams send the same fileMd5 even
     * if they run at different times.
     */
    public SampleUploadRequest(String filePath, List<String> virusNames,int deviceManagerFlag) {
        super(NetworkUtils.getAppKey(), NetworkUtils.getAppSecret());
        this.sampleFilePath = filePath;
        this.virusNames = virusNames;
        this.deviceId = DeviceInfo.getEncodedDeviceId(AppContext.getContext());
        this.deviceManagerFlag = deviceManagerFlag;
        this.fileMd5 = Md5Utils.md5File(new File(sampleFilePath));
    }

    /**
     * Starts with "?" so the result can be appended straight onto the upload path.
     */
    public String buildUrlParams() {
        StringBuilder urlParam = new StringBuilder();
        urlParam.append("?appkey=" + getAppKey());
        urlParam.append("&timestamp=" + getTimestamp());
        urlParam.append("&device_id=" + deviceId);

        Logger.logInfo("sample_wanted"," generateUrlParam  value  : " + virusNames.toString());

        StringBuilder virusNameString = new StringBuilder();
        for (String virusName : virusNames) {
            virusNameString.append(virusName);
            virusNameString.append(",");
            Logger.logInfo("sample_wanted"," generateUrlParam  virusName  : " + virusName);
        }
        // Joins the names and drops the trailing comma, so ["A","B"] becomes "A,B". The list needs
        // at least one name, because an empty builder would give substring an end index of -1.
        String postName = virusNameString.substring(0, virusNameString.length() - 1);
        Logger.logInfo("sample_wanted"," generateUrlParam postName  : " + postName);

        try {
            // The device id is the first argument to encrypt, and the result is turned into text
            // as UTF-8. If that conversion throws, the viruse_name parameter is left out and the
            // rest of the request is still built.
            urlParam.append("&viruse_name=" + new String(CryptoUtils.encrypt(deviceId, postName.getBytes()), "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Only .apk maps to 1 and .odex to 2. Any other suffix sends no type parameter.
        if (sampleFilePath.endsWith(".apk")) {
            urlParam.append("&type=1");
        } else if (sampleFilePath.endsWith(".odex")) {
            urlParam.append("&type=2");
        }

        PackageInfo packageInfo = AppContext.getContext().getPackageManager().getPackageArchiveInfo(sampleFilePath, 0);
        // pkg_name is sent only when the package manager can parse the file as an archive.
        if (null != packageInfo) {
            urlParam.append("&pkg_name=" + packageInfo.packageName);
        }

        urlParam.append("&apk_md5=" + NetworkUtils.getApkMd5(sampleFilePath));
        urlParam.append("&file_md5=" + fileMd5);
        urlParam.append("&sign=" + getSign());

        // Only a flag of exactly 1 is sent. Any other value leaves the parameter out.
        if (deviceManagerFlag == 1) {
            urlParam.append("&device_manager=" + deviceManagerFlag);
        }
        return urlParam.toString();

    }

    /**
     * Concatenates the fields in a fixed order (app key, timestamp, device id, file MD5, secret)
     * and MD5-hashes the result, so the server has to rebuild the same string to check it.
     */
    @Override
    public String buildSign() {
        String s = getAppKey() + getTimestamp() + deviceId + fileMd5 + getSecretKey();
        Logger.logInfo(SampleConfig.sdkName," SampleUploadRequest before sign, s : " + s);

        String sign = Md5Utils.md5String(s);
        Logger.logInfo(SampleConfig.sdkName,"SampleUploadRequest sign: " + sign);

        return sign;
    }

}

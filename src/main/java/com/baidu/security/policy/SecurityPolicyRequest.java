/*
 * Builds the request for pulling the security policy: a query string carrying the app key,
 * timestamp and an MD5 signature, and an encrypted JSON body describing the device, the host app
 * and installed companion apps. Device fields are collected twice at construction, once as a JSON
 * string for the body and once as concatenated key=value text that feeds the signature, and both
 * helpers emit the same keys in the same order. The body adds compducts, vid and auto, and
 * buildSign covers those same key names. An instance reflects the device and store state at the
 * moment it was constructed.
 */
package com.baidu.security.policy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.baidu.security.avp.config.SdkConfig;
import com.baidu.security.core.AppContext;
import com.baidu.security.crypto.CipherHelper;
import com.baidu.security.engine.cloud.algorithm.impl.CloudInfo5KeysMgr;
import com.baidu.security.net.report.ReportItem;
import com.baidu.security.util.BuildInfo;
import com.baidu.security.util.DeviceInfo;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SecurityPolicyRequest extends ReportItem {

    /**
     * vendorId, autoUpdate and engineVersion are fixed; all three enter the signed string, and vid
     * and auto also go into the posted JSON.
     */
    private int vendorId = 1;
    private String autoUpdate = "1";
    /**
     * Computed in the field initializer, which runs after the super constructor and before the
     * constructor body, so installed packages are scanned once per instance; the mask is kept as
     * decimal text.
     */
    private String completeProducts = "" + buildCompleteProductMask();
    private String engineVersion = "6.3.1";


    /**
     * baseParams is the device JSON that buildHttpPostData extends; extraParams is the same data
     * as key=value text appended to the signed string.
     */
    private String baseParams;
    private String extraParams;

    /**
     * Both helpers get a null second argument, so the JSON starts empty and no prefix is put
     * before the string.
     */
    public SecurityPolicyRequest() {
        super(NetworkUtils.getAppKey(), NetworkUtils.getAppSecret());
        this.baseParams = buildCommonParamsJson(AppContext.getContext(), null);
        this.extraParams = buildCommonParamsString(AppContext.getContext(), null);
    }

    // bit flags of installed companion apps, matched by the MD5 of their package name
    private int buildCompleteProductMask() {
        // Each package sets at most one bit and OR-ing makes repeats harmless; for example,
        // matches for the 0x1 and 0x2 entries give 3, so completeProducts becomes "3", while no
        // match leaves 0.
        int completeProd = 0;

        PackageManager packageManager = AppContext.getContext().getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            String configProductStr = Md5Utils.md5String(packageInfo.packageName);
            // Matching compares hex MD5 digests of package names, so a package counts only when
            // its digest text equals one of these exactly; two digests share bit 0x1.
            if ("26ce1140c7177b1f2190c55740e872ea".equals(configProductStr) ||
                    "08f75f49a19449334453d03c22f9dc1f".equals(configProductStr)) {
                completeProd |= 0x00000001;
                Logger.logInfo(SdkConfig.avpSdkName, "appendExtraParams completeProd : " + completeProd);
            } else if ("754a69a85b0eb2523b775aa23c7d3ad3".equals(configProductStr)) {
                completeProd |= 0x00000004;
                Logger.logInfo(SdkConfig.avpSdkName, "appendExtraParams completeProd : " + completeProd);
            } else if ("6c67d9d1d86054c480c9f26845721c63".equals(configProductStr)) {
                completeProd |= 0x00000002;
                Logger.logInfo(SdkConfig.avpSdkName, "appendExtraParams completeProd : " + completeProd);
            } else if ("46e1bf2e23820308985670b1922da1bb".equals(configProductStr)) {
                completeProd |= 0x00000008;
                Logger.logInfo(SdkConfig.avpSdkName, "appendExtraParams completeProd : " + completeProd);
            }
        }

        return completeProd;

    }

    /**
     * Parses baseParams back into a JSONObject, adds the three request fields and encrypts the
     * result; returns null if baseParams cannot be parsed or a put fails.
     */
    public byte[] buildHttpPostData() {
        JSONObject httpParams = null;
        byte[] postData = null;
        try {
            httpParams = new JSONObject(baseParams);
            httpParams.put("compducts", completeProducts);
            httpParams.put("vid", vendorId);
            httpParams.put("auto", autoUpdate);

            Logger.logInfo(SdkConfig.avpSdkName, "buildHttpPostData post : " + httpParams.toString());

            // getBytes uses the platform default charset, and the encrypted bytes are posted as
            // they are.
            postData = CloudInfo5KeysMgr.getInstance().cecEncData(httpParams.toString().getBytes());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postData;
    }

    /**
     * ecd, type and engine are sent as fixed values and signed in the same form by buildSign;
     * appkey, timestamp and sign come from ReportItem.
     */
    public String buildRequestUrl() {
        return "?appkey=" + getAppKey()
                + "&timestamp=" + getTimestamp()
                + "&sign=" + getSign()
                + "&ecd=1" + "&type=3" + "&engine=" + engineVersion;
    }

    /**
     * Overrides ReportItem's signing hook with an MD5 over app key, timestamp, the ordered
     * parameter text and the secret key, in that order.
     */
    @Override
    public String buildSign() {
        // Pairs are joined with no separators in alphabetical key order, and extraParams continues
        // with the x-prefixed keys in the same order. With no companion apps installed the fixed
        // part reads auto=1compducts=0ecd=1engine=6.3.1type=3vid=1, followed by extraParams.
        String urlParams = "auto=" + autoUpdate + "compducts=" + completeProducts + "ecd=1engine=" + engineVersion + "type=3vid=" + vendorId + extraParams;
        // The secret key is appended last and is not part of the URL or body built here; a change
        // to any field, its order or its text changes the digest.
        String s = getAppKey() + getTimestamp() + urlParams + getSecretKey();
        Logger.logInfo(SdkConfig.avpSdkName, " SecurityPolicyRequest before sign, s : " + s);

        String sign = Md5Utils.md5String(s);
        Logger.logInfo(SdkConfig.avpSdkName, "SecurityPolicyRequest sign  : " + sign);
        return sign;
    }

    /**
     * Adds each device field only when its value is non-empty, except xsdkvd and xv, which are put
     * with no check. Keys go in alphabetical order to mirror buildCommonParamsString. An exception
     * stops at the failing key: fields added before it stay, the rest are lost, and the partial
     * JSON is still returned.
     */
    private static String buildCommonParamsJson(Context context, JSONObject json) {
        try {
            if (json == null) {
                json = new JSONObject();
            }

            if (!TextUtils.isEmpty(DeviceInfo.getAndroidId(context))) {
                json.put("xanid", DeviceInfo.getAndroidId(context));
            }
            if (!TextUtils.isEmpty(BuildInfo.getAndroidVersion())) {
                json.put("xav", BuildInfo.getAndroidVersion());
            }
            if (!TextUtils.isEmpty(BuildInfo.getBuildIncremental())) {
                json.put("xbuildinc", BuildInfo.getBuildIncremental());
            }
            if (!TextUtils.isEmpty(BuildInfo.getBuildNumber())) {
                json.put("xbuildnonew", BuildInfo.getBuildNumber());
            }
            if (!TextUtils.isEmpty(BuildInfo.getBuildUtc())) {
                json.put("xbuildutc", BuildInfo.getBuildUtc());
            }
            if (!TextUtils.isEmpty(BuildInfo.getDensityDpi(context))) {
                json.put("xdpi", BuildInfo.getDensityDpi(context));
            }
            if (!TextUtils.isEmpty(Md5Utils.md5String(context.getPackageName()))) {
                json.put("xfrom", Md5Utils.md5String(context.getPackageName()));
            }
            if (!TextUtils.isEmpty(BuildInfo.getScreenHeight(context))) {
                json.put("xhigh", BuildInfo.getScreenHeight(context));
            }
            // IMEI and IMSI are not put raw; each goes through CipherHelper.encrypt with false as
            // the second argument.
            if (!TextUtils.isEmpty(BuildInfo.getImei(context))) {
                json.put("xie", CipherHelper.getInstance().encrypt(BuildInfo.getImei(context), false));
            }
            if (!TextUtils.isEmpty(BuildInfo.getInstallId(context))) {
                json.put("xins", BuildInfo.getInstallId(context));
            }
            if (!TextUtils.isEmpty(BuildInfo.getImsi(context))) {
                json.put("xis", CipherHelper.getInstance().encrypt(BuildInfo.getImsi(context), false));
            }
            // A fresh PolicyStore is opened for each read of lc and token; the stored values are
            // sent only when non-empty.
            if (!TextUtils.isEmpty(new PolicyStore(context).getLc())) {
                json.put("xlc", new PolicyStore(context).getLc());
            }
            if (!TextUtils.isEmpty(BuildInfo.getModel(context))) {
                json.put("xmodel", BuildInfo.getModel(context));
            }
            if (!TextUtils.isEmpty(NetworkUtils.getNetworkType(context))) {
                json.put("xnnt", NetworkUtils.getNetworkType(context));
            }
            if (!TextUtils.isEmpty(BuildInfo.getPlatform())) {
                json.put("xplatform", BuildInfo.getPlatform());
            }
            if (!TextUtils.isEmpty(DeviceInfo.getCarrier(context))) {
                json.put("xpname", DeviceInfo.getCarrier(context));
            }
            if (!TextUtils.isEmpty(DeviceInfo.getEncodedDeviceId(context))) {
                json.put("xsdkid", DeviceInfo.getEncodedDeviceId(context));
            }
            if (!TextUtils.isEmpty(com.baidu.security.core.SdkConfig.getInstance().getSdkVersionCode())) {
                json.put("xsdkvcode", com.baidu.security.core.SdkConfig.getInstance().getSdkVersionCode());
            }
            // The SDK version name is put without the non-empty check used for the fields around
            // it.
            json.put("xsdkvd", com.baidu.security.core.SdkConfig.getInstance().getSdkVersionName());
            if (!TextUtils.isEmpty(BuildInfo.getSignatureMd5(context))) {
                json.put("xsignmd5", BuildInfo.getSignatureMd5(context));
            }
            if (!TextUtils.isEmpty(new PolicyStore(context).getToken())) {
                json.put("xtoken", new PolicyStore(context).getToken());
            }
            // The version code is put with no emptiness check, so it is always attempted.
            json.put("xv", BuildInfo.getVersionCode(context));
            if (!TextUtils.isEmpty(BuildInfo.getVendor(context))) {
                json.put("xvendor", BuildInfo.getVendor(context));
            }
            if (!TextUtils.isEmpty(BuildInfo.getVersionName(context))) {
                json.put("xvn", BuildInfo.getVersionName(context));
            }
            if (!TextUtils.isEmpty(BuildInfo.getScreenWidth(context))) {
                json.put("xwidth", BuildInfo.getScreenWidth(context));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Builds the signed counterpart of buildCommonParamsJson: the same keys in the same order as
     * key=value pairs with no separators, after an optional allow prefix used only when non-empty.
     * For an Android ID a1 and Android version 10 the text starts xanid=a1xav=10. On an exception
     * the text built so far is returned.
     */
    private static String buildCommonParamsString(Context context, String allow) {
        StringBuilder params = new StringBuilder();

        try {
            if (!TextUtils.isEmpty(allow)) {
                params.append(allow);
            }

            if (!TextUtils.isEmpty(DeviceInfo.getAndroidId(context))) {
                params.append("xanid=").append(DeviceInfo.getAndroidId(context));
            }
            if (!TextUtils.isEmpty(BuildInfo.getAndroidVersion())) {
                params.append("xav=").append(BuildInfo.getAndroidVersion());
            }
            if (!TextUtils.isEmpty(BuildInfo.getBuildIncremental())) {
                params.append("xbuildinc=").append(BuildInfo.getBuildIncremental());
            }
            if (!TextUtils.isEmpty(BuildInfo.getBuildNumber())) {
                params.append("xbuildnonew=").append(BuildInfo.getBuildNumber());
            }
            if (!TextUtils.isEmpty(BuildInfo.getBuildUtc())) {
                params.append("xbuildutc=").append(BuildInfo.getBuildUtc());
            }
            if (!TextUtils.isEmpty(BuildInfo.getDensityDpi(context))) {
                params.append("xdpi=").append(BuildInfo.getDensityDpi(context));
            }
            if (!TextUtils.isEmpty(Md5Utils.md5String(context.getPackageName()))) {
                params.append("xfrom=").append(Md5Utils.md5String(context.getPackageName()));
            }
            if (!TextUtils.isEmpty(BuildInfo.getScreenHeight(context))) {
                params.append("xhigh=").append(BuildInfo.getScreenHeight(context));
            }
            if (!TextUtils.isEmpty(BuildInfo.getImei(context))) {
                // The encrypted IMEI and IMSI values come from separate encrypt calls, not from
                // the ones made for the JSON body.
                params.append("xie=").append(CipherHelper.getInstance().encrypt(BuildInfo.getImei(context), false));
            }
            if (!TextUtils.isEmpty(BuildInfo.getInstallId(context))) {
                params.append("xins=").append(BuildInfo.getInstallId(context));
            }
            if (!TextUtils.isEmpty(BuildInfo.getImsi(context))) {
                params.append("xis=").append(CipherHelper.getInstance().encrypt(BuildInfo.getImsi(context), false));
            }
            if (!TextUtils.isEmpty(new PolicyStore(context).getLc())) {
                params.append("xlc=").append(new PolicyStore(context).getLc());
            }
            if (!TextUtils.isEmpty(BuildInfo.getModel(context))) {
                params.append("xmodel=").append(BuildInfo.getModel(context));
            }
            if (!TextUtils.isEmpty(NetworkUtils.getNetworkType(context))) {
                params.append("xnnt=").append(NetworkUtils.getNetworkType(context));
            }
            if (!TextUtils.isEmpty(BuildInfo.getPlatform())) {
                params.append("xplatform=").append(BuildInfo.getPlatform());
            }
            if (!TextUtils.isEmpty(DeviceInfo.getCarrier(context))) {
                params.append("xpname=").append(DeviceInfo.getCarrier(context));
            }
            if (!TextUtils.isEmpty(DeviceInfo.getEncodedDeviceId(context))) {
                params.append("xsdkid=").append(DeviceInfo.getEncodedDeviceId(context));
            }
            if (!TextUtils.isEmpty(com.baidu.security.core.SdkConfig.getInstance().getSdkVersionCode())) {
                params.append("xsdkvcode=").append(com.baidu.security.core.SdkConfig.getInstance().getSdkVersionCode());
            }
            // xsdkvd and xv are appended unconditionally, as in the JSON builder, so both keys
            // always appear in the signed text.
            params.append("xsdkvd=").append(com.baidu.security.core.SdkConfig.getInstance().getSdkVersionName());

            if (!TextUtils.isEmpty(BuildInfo.getSignatureMd5(context))) {
                params.append("xsignmd5=").append(BuildInfo.getSignatureMd5(context));
            }
            if (!TextUtils.isEmpty(new PolicyStore(context).getToken())) {
                params.append("xtoken=").append(new PolicyStore(context).getToken());
            }
            params.append("xv=").append(BuildInfo.getVersionCode(context));
            if (!TextUtils.isEmpty(BuildInfo.getVendor(context))) {
                params.append("xvendor=").append(BuildInfo.getVendor(context));
            }
            if (!TextUtils.isEmpty(BuildInfo.getVersionName(context))) {
                params.append("xvn=").append(BuildInfo.getVersionName(context));
            }
            if (!TextUtils.isEmpty(BuildInfo.getScreenWidth(context))) {
                params.append("xwidth=").append(BuildInfo.getScreenWidth(context));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return params.toString();
    }


}

/*
 * Builds the request that asks the cloud service for a newer engine library, signs it, and later
 * reads back the parameters it captured. The constructor reads the local library version, the
 * current engine name and the installed companion products, and snapshots the device parameters
 * twice: once as JSON for the body and once as a flat key=value string for the signature.
 * buildSign hashes the app key, timestamp, request fields, form string and secret key.
 * buildPostData adds the request fields to the JSON copy and encrypts it. buildUrl writes the
 * query string from the base class's key, timestamp and sign values.
 */
package com.baidu.security.engine.cloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.baidu.security.core.AppContext;
import com.baidu.security.core.SdkConfig;
import com.baidu.security.crypto.CipherHelper;
import com.baidu.security.engine.scan.cache.ScanCache;
import com.baidu.security.engine.acs.config.EngineConfig;
import com.baidu.security.engine.model.EngineVersion;
import com.baidu.security.engine.cloud.algorithm.impl.CloudInfo5KeysMgr;
import com.baidu.security.net.report.ReportItem;
import com.baidu.security.util.BuildInfo;
import com.baidu.security.util.DeviceInfo;
import com.baidu.security.util.Logger;
import com.baidu.security.util.Md5Utils;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

import org.json.JSONObject;

import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AcsLibUpdateRequest extends ReportItem {
    /**
     * Stored as the text "1" or "0" rather than a boolean, because it is concatenated into the
     * signed string and put into the JSON body as a string.
     */
    private String auto;
    private String compducts;
    private String engine;
    /**
     * Local library version. Integer.parseInt throws NumberFormatException if the configured value
     * is not a plain integer, and that makes the constructor fail.
     */
    private int vid;
    /**
     * Each request builds its own EngineConfig from the application context. It is only read once,
     * for the local library version.
     */
    private EngineConfig config = new EngineConfig(AppContext.getContext());
    private String jsonParams;
    private String formParams;

    private ScanCache engineManager = ScanCache.getInstance();

    public AcsLibUpdateRequest(boolean auto) {
        super(NetworkUtils.getAppKey(), NetworkUtils.getAppSecret());

        EngineVersion oldEngineVer = engineManager.getEngineInfo();

        // Parsed in the constructor, so a request always carries the library version that was
        // current when it was created.
        this.vid = Integer.parseInt(config.getLocalLibVersion());
        this.auto = auto ? "1" : "0";
        // The bit mask becomes a decimal string, for example 9 when bits 1 and 8 are set. The same
        // text goes into both the signature and the body.
        compducts = "" + computeCompProducts();
        // the engine name is the first space-separated token of the version string
        String ver = oldEngineVer.getEngineVersionName();
        // For a version name of "X 1.2", split gives ["X", "1.2"] and engine becomes "X". A name
        // with no space, or an empty name, leaves engine null, and string concatenation then
        // writes it as the text null.
        if (!TextUtils.isEmpty(ver)) {
            String[] temp = ver.split(" ");
            if (temp != null && temp.length > 1) {
                this.engine = temp[0];
            }
        }

        // Both parameter sets are captured once, here. Later changes to the device state or SDK
        // config do not reach this request unless a new one is built.
        jsonParams = buildJsonParams(AppContext.getContext(), null);
        formParams = buildFormParams(AppContext.getContext(), null);
    }

    /**
     * Bit flags of the companion products that are installed, matched by the MD5 of their package names.
     */
    private int computeCompProducts() {
        // Each installed package is hashed and compared with fixed digests, and every match ORs a
        // bit into the mask. Because the checks form an else-if chain, each package sets at most
        // one bit. Repeated matches leave the mask unchanged. If nothing matches, the mask is 0.
        int updateProds = 0;
        PackageManager packageManager = AppContext.getContext().getPackageManager();
        final int flags = 0;
        List<PackageInfo> packages = packageManager.getInstalledPackages(flags);
        for (PackageInfo packageInfo : packages) {
            String md5pkg = Md5Utils.md5String(packageInfo.packageName);
            if ("26ce1140c7177b1f2190c55740e872ea".equals(md5pkg) || "08f75f49a19449334453d03c22f9dc1f".equals(md5pkg)) {
                updateProds |= 1;
                Logger.logInfo(com.baidu.security.engine.scan.config.EngineConfig.avpSdkName, "appendExtraParams ; completeProd : " + updateProds);
            } else if ("754a69a85b0eb2523b775aa23c7d3ad3".equals(md5pkg)) {
                updateProds |= 4;
                Logger.logInfo(com.baidu.security.engine.scan.config.EngineConfig.avpSdkName, "appendExtraParams ; completeProd : " + updateProds);
            } else if ("6c67d9d1d86054c480c9f26845721c63".equals(md5pkg)) {
                updateProds |= 2;
                Logger.logInfo(com.baidu.security.engine.scan.config.EngineConfig.avpSdkName, "appendExtraParams ; completeProd : " + updateProds);
            } else if ("46e1bf2e23820308985670b1922da1bb".equals(md5pkg)) {
                updateProds |= 8;
                Logger.logInfo(com.baidu.security.engine.scan.config.EngineConfig.avpSdkName, "appendExtraParams ; completeProd : " + updateProds);
            }
        }
        return updateProds;
    }

    public String getAuto() {
        return auto;
    }

    public int getVid() {
        return vid;
    }

    /**
     * The returned MD5 hex string depends on getTimestamp(), so the timestamp used here must be
     * the same one that buildUrl sends.
     */
    @Override
    public String buildSign() {
        // The fields are joined with no separators, with keys in alphabetical order, and the whole
        // form string follows them. For example auto=1, compducts=9, engine=X, vid=5 gives
        // "auto=1compducts=9ecd=1engine=Xtype=3vid=5xanid=…". ecd=1 and type=3 are fixed values
        // that buildUrl also sends.
        String raws = "auto=" + auto + "compducts=" + compducts +
                "ecd=1" + "engine=" + engine + "type=3" + "vid=" + vid + formParams;
        long timestamp = getTimestamp();
        // The secret key sits only inside the hashed text. It is never sent in the URL or the
        // body.
        String s = getAppKey() + timestamp + raws + getSecretKey();
        Logger.logInfo(com.baidu.security.engine.scan.config.EngineConfig.avpSdkName, "AcsLibUpdateRequest string raws  : " + timestamp + raws);
        Logger.logInfo(com.baidu.security.engine.scan.config.EngineConfig.avpSdkName, " AcsLibUpdateRequest before sign, s : " + s);
        s = Md5Utils.md5String(s);
        Logger.logInfo(com.baidu.security.engine.scan.config.EngineConfig.avpSdkName, "AcsLibUpdateRequest sign  : " + s);
        return s;
    }

    /**
     * Returns the encrypted JSON body. If the JSON parse, the encryption or the log line throws,
     * the exception is printed and whatever data held at that point is returned, which is null if
     * encryption had not finished.
     */
    public byte[] buildPostData() {
        byte[] data = null;
        try {
            // Parsing the stored JSON string again gives a fresh object each call. Repeated calls
            // therefore never pile up fields in jsonParams.
            JSONObject jsonObject = new JSONObject(jsonParams);
            jsonObject.put("compducts", compducts);
            jsonObject.put("vid", vid);
            jsonObject.put("auto", auto);
            Logger.logInfo(com.baidu.security.engine.scan.config.EngineConfig.avpSdkName, "AcsLibUpdateRequest buildHttpPostData : " + jsonObject.toString());
            // The JSON text is encoded with the platform default charset and encrypted by the
            // CloudInfo5KeysMgr singleton.
            data = CloudInfo5KeysMgr.getInstance().cecEncData(jsonObject.toString().getBytes());
            Logger.logInfo(com.baidu.security.engine.scan.config.EngineConfig.avpSdkName, "AcsLibUpdateRequest buildHttpPostData  data : "
                    + ((data == null) ? "null" : data.length) + " ,  data : " + new String(data));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public String buildUrl() {
        StringBuilder stringBuilder = new StringBuilder();
        // Builds only the query part, starting with "?". The caller must add the base address. The
        // engine is added last without URL encoding, and a null engine is written as the text
        // null.
        stringBuilder.append("?appkey=").append(getAppKey()).
                append("&timestamp=").append(getTimestamp()).
                append("&sign=").append(getSign()).
                append("&ecd=1&type=3").append("&engine=").append(engine);
        return stringBuilder.toString();
    }

    /**
     * json 封装传输所需参数
     */
    private static String buildJsonParams(Context context, JSONObject jsonObject) {
        // On any exception the method returns the fields put so far, so the result is always a
        // JSON string, possibly "{}".
        try {
            // The constructor passes null here, so a new object is always created in that call.
            if(jsonObject == null) jsonObject = new JSONObject();
            // A field is added only when its source value is non-empty. Keys are added in
            // alphabetical order to match the form builder below. Each source is read twice, once
            // to check it and once to put it.
            if(!TextUtils.isEmpty(DeviceInfo.getAndroidId(context))){
                jsonObject.put("xanid", DeviceInfo.getAndroidId(context));
            }
            if(!TextUtils.isEmpty(BuildInfo.getAndroidVersion())){
                jsonObject.put("xav", BuildInfo.getAndroidVersion());
            }
            if(!TextUtils.isEmpty(BuildInfo.getBuildIncremental())){
                jsonObject.put("xbuildinc", BuildInfo.getBuildIncremental());
            }
            if(!TextUtils.isEmpty(BuildInfo.getBuildNumber())){
                jsonObject.put("xbuildnonew", BuildInfo.getBuildNumber());
            }
            if(!TextUtils.isEmpty(BuildInfo.getBuildUtc())){
                jsonObject.put("xbuildutc", BuildInfo.getBuildUtc());
            }
            if(!TextUtils.isEmpty(BuildInfo.getDensityDpi(context))){
                jsonObject.put("xdpi", BuildInfo.getDensityDpi(context));
            }
            if(!TextUtils.isEmpty(Md5Utils.md5String(context.getPackageName()))){
                jsonObject.put("xfrom", Md5Utils.md5String(context.getPackageName()));
            }
            if(!TextUtils.isEmpty(BuildInfo.getScreenHeight(context))){
                jsonObject.put("xhigh", BuildInfo.getScreenHeight(context));
            }
            if(!TextUtils.isEmpty(BuildInfo.getImei(context))){
                // IMEI and IMSI are encrypted with CipherHelper before they are stored. Every
                // other value is stored as read.
                jsonObject.put("xie", CipherHelper.getInstance().encrypt(BuildInfo.getImei(context), false));
            }
            if(!TextUtils.isEmpty(BuildInfo.getInstallId(context))){
                jsonObject.put("xins", BuildInfo.getInstallId(context));
            }
            if(!TextUtils.isEmpty(BuildInfo.getImsi(context))){
                jsonObject.put("xis", CipherHelper.getInstance().encrypt(BuildInfo.getImsi(context), false));
            }
            if(!TextUtils.isEmpty(SdkConfig.getInstance().getLc())){
                jsonObject.put("xlc", SdkConfig.getInstance().getLc());
            }
            if(!TextUtils.isEmpty(BuildInfo.getModel(context))){
                jsonObject.put("xmodel", BuildInfo.getModel(context));
            }
            if(!TextUtils.isEmpty(NetworkUtils.getNetworkType(context))){
                jsonObject.put("xnnt", NetworkUtils.getNetworkType(context));
            }
            if(!TextUtils.isEmpty(BuildInfo.getPlatform())){
                jsonObject.put("xplatform", BuildInfo.getPlatform());
            }
            if(!TextUtils.isEmpty(DeviceInfo.getCarrier(context))){
                jsonObject.put("xpname", DeviceInfo.getCarrier(context));
            }
            if(!TextUtils.isEmpty(DeviceInfo.getEncodedDeviceId(context))){
                jsonObject.put("xsdkid", DeviceInfo.getEncodedDeviceId(context));
            }
            if(!TextUtils.isEmpty(SdkConfig.getInstance().getSdkVersionCode())){
                jsonObject.put("xsdkvcode", SdkConfig.getInstance().getSdkVersionCode());
            }
            // xsdkvd and xv are the only fields added without an emptiness check, so they are
            // present even when empty or null.
            jsonObject.put("xsdkvd", SdkConfig.getInstance().getSdkVersionName());
            if(!TextUtils.isEmpty(BuildInfo.getSignatureMd5(context))){
                jsonObject.put("xsignmd5", BuildInfo.getSignatureMd5(context));
            }
            if(!TextUtils.isEmpty(SdkConfig.getInstance().getToken())){
                jsonObject.put("xtoken", SdkConfig.getInstance().getToken());
            }
            jsonObject.put("xv", BuildInfo.getVersionCode(context));
            if(!TextUtils.isEmpty(BuildInfo.getVendor(context))){
                jsonObject.put("xvendor", BuildInfo.getVendor(context));
            }
            if(!TextUtils.isEmpty(BuildInfo.getVersionName(context))){
                jsonObject.put("xvn", BuildInfo.getVersionName(context));
            }
            if(!TextUtils.isEmpty(BuildInfo.getScreenWidth(context))){
                jsonObject.put("xwidth", BuildInfo.getScreenWidth(context));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty device profile still yields a valid JSON object string.
        return jsonObject.toString();
    }

    /**
     * The same keys, order and skip rules as buildJsonParams, written as one flat string. The
     * signature covers this string while the body carries the JSON, so any field added to or
     * removed from one builder must be changed in the other as well.
     */
    private static String buildFormParams(Context context, String params){
        StringBuilder builder = new StringBuilder();
        try {
            // An optional prefix is placed before the device fields. The constructor passes null,
            // so no prefix is used there.
            if(!TextUtils.isEmpty(params)) {
                builder.append(params);
            }
            // Pairs are joined with no '&' between them. For example android id "ab" and version
            // "11" give "xanid=abxav=11".
            if(!TextUtils.isEmpty(DeviceInfo.getAndroidId(context))){
                builder.append("xanid=").append(DeviceInfo.getAndroidId(context));
            }
            if(!TextUtils.isEmpty(BuildInfo.getAndroidVersion())){
                builder.append("xav=").append(BuildInfo.getAndroidVersion());
            }
            if(!TextUtils.isEmpty(BuildInfo.getBuildIncremental())){
                builder.append("xbuildinc=").append(BuildInfo.getBuildIncremental());
            }
            if(!TextUtils.isEmpty(BuildInfo.getBuildNumber())){
                builder.append("xbuildnonew=").append(BuildInfo.getBuildNumber());
            }
            if(!TextUtils.isEmpty(BuildInfo.getBuildUtc())){
                builder.append("xbuildutc=").append(BuildInfo.getBuildUtc());
            }
            if(!TextUtils.isEmpty(BuildInfo.getDensityDpi(context))){
                builder.append("xdpi=").append(BuildInfo.getDensityDpi(context));
            }
            if(!TextUtils.isEmpty(Md5Utils.md5String(context.getPackageName()))){
                builder.append("xfrom=").append(Md5Utils.md5String(context.getPackageName()));
            }
            if(!TextUtils.isEmpty(BuildInfo.getScreenHeight(context))){
                builder.append("xhigh=").append(BuildInfo.getScreenHeight(context));
            }
            if(!TextUtils.isEmpty(BuildInfo.getImei(context))){
                builder.append("xie=").append(CipherHelper.getInstance().encrypt(BuildInfo.getImei(context), false));
            }
            if(!TextUtils.isEmpty(BuildInfo.getInstallId(context))){
                builder.append("xins=").append(BuildInfo.getInstallId(context));
            }
            if(!TextUtils.isEmpty(BuildInfo.getImsi(context))){
                builder.append("xis=").append(CipherHelper.getInstance().encrypt(BuildInfo.getImsi(context), false));
            }
            if(!TextUtils.isEmpty(SdkConfig.getInstance().getLc())){
                builder.append("xlc=").append(SdkConfig.getInstance().getLc());
            }
            if(!TextUtils.isEmpty(BuildInfo.getModel(context))){
                builder.append("xmodel=").append(BuildInfo.getModel(context));
            }
            if(!TextUtils.isEmpty(NetworkUtils.getNetworkType(context))){
                builder.append("xnnt=").append(NetworkUtils.getNetworkType(context));
            }
            if(!TextUtils.isEmpty(BuildInfo.getPlatform())){
                builder.append("xplatform=").append(BuildInfo.getPlatform());
            }
            if(!TextUtils.isEmpty(DeviceInfo.getCarrier(context))){
                builder.append("xpname=").append(DeviceInfo.getCarrier(context));
            }
            if(!TextUtils.isEmpty(DeviceInfo.getEncodedDeviceId(context))){
                builder.append("xsdkid=").append(DeviceInfo.getEncodedDeviceId(context));
            }
            if(!TextUtils.isEmpty(SdkConfig.getInstance().getSdkVersionCode())){
                builder.append("xsdkvcode=").append(SdkConfig.getInstance().getSdkVersionCode());
            }
            // As in the JSON builder, xsdkvd and xv are always written, and a null value appears
            // as the text null.
            builder.append("xsdkvd=").append(SdkConfig.getInstance().getSdkVersionName());
            if(!TextUtils.isEmpty(BuildInfo.getSignatureMd5(context))){
                builder.append("xsignmd5=").append(BuildInfo.getSignatureMd5(context));
            }
            if(!TextUtils.isEmpty(SdkConfig.getInstance().getToken())){
                builder.append("xtoken=").append(SdkConfig.getInstance().getToken());
            }
            builder.append("xv=").append(BuildInfo.getVersionCode(context));
            if(!TextUtils.isEmpty(BuildInfo.getVendor(context))){
                builder.append("xvendor=").append(BuildInfo.getVendor(context));
            }
            if(!TextUtils.isEmpty(BuildInfo.getVersionName(context))){
                builder.append("xvn=").append(BuildInfo.getVersionName(context));
            }
            if(!TextUtils.isEmpty(BuildInfo.getScreenWidth(context))){
                builder.append("xwidth=").append(BuildInfo.getScreenWidth(context));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If an exception is thrown, the pairs appended before it are still returned, so the
        // string may be cut short.
        return builder.toString();
    }
}

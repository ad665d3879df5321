/*
 * Persists the SDK's internal settings in a private SharedPreferences file, with one key per
 * setting and a getter and setter for each. The constructor opens the file once. Every setter
 * opens an editor, writes a single key and hands it to SharedPrefsCompat.applyOrCommit, so
 * settings are written one at a time rather than in a batch. A getter returns a fixed fallback
 * when its key has not been written yet. AvpIntentService reads the edition type from here to
 * decide whether background updates run at all.
 */
package com.baidu.security.avp.api.pref;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.security.avp.api.config.AvpConfig;
import com.baidu.security.avp.api.util.SharedPrefsCompat;
import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * sdk内部自用配置项
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AvpSdkPreference {
    /**
     * Name of the preference file. All keys below live in this one file, so instances built from
     * any Context of the app share the same stored values.
     */
    private static final String CONFIG_NAME = "avp_sdk_config";

    private static final String SP_KEY_AVP_SDK_VNAME = "avp_sdk_vname";
    private static final String SP_KEY_AVP_SDK_VCODE = "avp_sdk_vcode";
    private static final String SP_KEY_DEBUGABLE = "avp_debugable";
    private static final String SP_KEY_SERVER_DOAMIN = "avp_domain";
    private static final String SP_KEY_IS_AVP_SDK_INIT = "is_avp_sdk_init";
    private static final String SP_KEY_AVP_RUNTYPE = "avp_runtype";
    /**
     * Fallback for getAvpRuntype. It equals RUNTYPE_STATIC, so an unset run type reads as the
     * static mode.
     */
    private static final String DEFAULT_RUN_TYPE = "static";
    public static final String RUNTYPE_STATIC = "static";
    public static final String RUNTYPE_DYNAMIC = "dynamic";

    //默认使用的是java加密
    private static final String SP_KEY_AVP_CLOUD_SCAN_USE_CEC = "avp_cloudscan_cec";
    /**
     * Fallback for getCloudInfoAlgorithm. It equals CLOUD_SCAN_USE_JAVA, so an unset value reads
     * as that option.
     */
    private static final String DEFAULT_CLOUD_SCAN_USE = "1";

    private static final String SP_KEY_APPKEY_AVSCAN = "appkey_avscan";
    private static final String SP_KEY_SECKEY_AVSCAN = "seckey_avscan";

    /**
     * These three values are plain strings, and setCloudInfoAlgorithm stores whatever string it is
     * given without checking it against them.
     */
    public static final String CLOUD_SCAN_USE_JAVA = "1";
    public static final String CLOUD_SCAN_USE_CEC = "2";
    public static final String CLOUD_SCAN_USE_ACS = "3";

    /**
     * Edition values for setAvpEditionType. AvpIntentService compares the stored value to
     * STANDARD_EDITION ignoring case, and skips background updates when they match.
     */
    public static final String STANDARD_EDITION = "standard_edition";
    public static final String ENTERPRISE_EDITION = "enterprise_edition";
    //av plugin file real path
    private static final String SP_KEY_AVP_SDK_CURRENT_PATH = "avp_sdk_current_path";
    /**
     * Key for a second plugin path kept next to the current one. Both paths read as an empty
     * string until they are set.
     */
    private static final String SP_KEY_AVP_SDK_BACK_PATH = "avp_sdk_back_path";

    private static final String SP_KEY_EDITION_TYPE = "avp_edition_type";

    private static final String SP_KEY_AVP_CONFIG_STR_CACHE = "avp_config_str_cache";

    private static final String SP_KEY_PLUGIN_HOST_VERSIONCODE = "plugin_host_version_code";
    private static final String SP_KEY_LAST_INIT_PLUGIN_VERSIONCODE= "last_init_plugin_versioncode";

    private SharedPreferences spf;
    private Context context;


    public AvpSdkPreference(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the file readable only by this app, and this one handle is reused by
        // every getter and setter below.
        spf = context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
    }

    public int getLastInitPluginVCode(){
        // Falls back to -2 when nothing has been stored yet, unlike the 0 fallback of
        // getPluginHostVersionCode.
        return spf.getInt(SP_KEY_LAST_INIT_PLUGIN_VERSIONCODE,-2);
    }

    public void setLastInitPluginVCode(int lastInitPluginVCode){
        SharedPreferences.Editor edit = spf.edit();
        edit.putInt(SP_KEY_LAST_INIT_PLUGIN_VERSIONCODE,lastInitPluginVCode);
        // Every setter follows this pattern: a fresh editor, one put, then
        // SharedPrefsCompat.applyOrCommit. Two setters called in a row therefore produce two
        // separate writes.
        SharedPrefsCompat.applyOrCommit(edit);
    }

    public String getAvpConfigStrCache(){
        // Callers see an empty string, not null, before the first cache write.
        return spf.getString(SP_KEY_AVP_CONFIG_STR_CACHE,"");
    }

    public void setAvpConfigStrCache(String value){
        SharedPreferences.Editor edit = spf.edit();
        edit.putString(SP_KEY_AVP_CONFIG_STR_CACHE,value);
        SharedPrefsCompat.applyOrCommit(edit);
    }

    public String getAvScanPluginBackPath(){
        return spf.getString(SP_KEY_AVP_SDK_BACK_PATH,"");
    }

    public void setAvScanPluginBackPath(String path){
        SharedPreferences.Editor edit = spf.edit();
        edit.putString(SP_KEY_AVP_SDK_BACK_PATH,path);
        SharedPrefsCompat.applyOrCommit(edit);
    }

    public String getCurrentAvpSdkPath(){
        return spf.getString(SP_KEY_AVP_SDK_CURRENT_PATH,"");
    }

    public void setCurrentAvpSdkPath(String path){
        SharedPreferences.Editor edit = spf.edit();
        edit.putString(SP_KEY_AVP_SDK_CURRENT_PATH,path);
        SharedPrefsCompat.applyOrCommit(edit);
    }

    public boolean getIsAvpSdkInit() {
        // Stays false until setIsAvpSdkInit(true) is written, and the flag survives process
        // restarts because it lives in the preference file.
        return spf.getBoolean(SP_KEY_IS_AVP_SDK_INIT, false);
    }

    public void setIsAvpSdkInit(boolean isAvpSdkInit) {
        SharedPreferences.Editor edit = spf.edit();
        edit.putBoolean(SP_KEY_IS_AVP_SDK_INIT, isAvpSdkInit);
        SharedPrefsCompat.applyOrCommit(edit);
    }

    public String getAvpRuntype() {
        return spf.getString(SP_KEY_AVP_RUNTYPE, DEFAULT_RUN_TYPE);
    }

    public void setAvpRuntype(String runType) {
        SharedPreferences.Editor edit = spf.edit();
        edit.putString(SP_KEY_AVP_RUNTYPE, runType);
        SharedPrefsCompat.applyOrCommit(edit);
    }


    public String getCloudInfoAlgorithm() {
        return spf.getString(SP_KEY_AVP_CLOUD_SCAN_USE_CEC, DEFAULT_CLOUD_SCAN_USE);
    }

    public void setCloudInfoAlgorithm(String value) {
        SharedPreferences.Editor edit = spf.edit();
        edit.putString(SP_KEY_AVP_CLOUD_SCAN_USE_CEC, value);
        SharedPrefsCompat.applyOrCommit(edit);
    }


    public String getAppkeyAvscan() {
        return spf.getString(SP_KEY_APPKEY_AVSCAN, "");
    }

    public void setAppkeyAvscan(String appkeyAvscan) {
        SharedPreferences.Editor edit = spf.edit();
        edit.putString(SP_KEY_APPKEY_AVSCAN, appkeyAvscan);
        SharedPrefsCompat.applyOrCommit(edit);
    }

    public String getSeckeyAvscan() {
        return spf.getString(SP_KEY_SECKEY_AVSCAN, "");
    }

    public void setSeckeyAvscan(String seckeyAvscan) {
        SharedPreferences.Editor edit = spf.edit();
        edit.putString(SP_KEY_SECKEY_AVSCAN, seckeyAvscan);
        SharedPrefsCompat.applyOrCommit(edit);
    }

    public int getSdkVCode() {
        // Falls back to 1 when no version code has been stored.
        return spf.getInt(SP_KEY_AVP_SDK_VCODE, 1);
    }

    public void setSdkVCode(int sdkVCode) {
        SharedPreferences.Editor edit = spf.edit();
        edit.putInt(SP_KEY_AVP_SDK_VCODE, sdkVCode);
        SharedPrefsCompat.applyOrCommit(edit);
    }

    public String getSdkVName() {
        return spf.getString(SP_KEY_AVP_SDK_VNAME, "");
    }

    public void setSdkVName(String sdkVName) {
        SharedPreferences.Editor edit = spf.edit();
        edit.putString(SP_KEY_AVP_SDK_VNAME, sdkVName);
        SharedPrefsCompat.applyOrCommit(edit);

    }

    public boolean getDegbugable() {
        return spf.getBoolean(SP_KEY_DEBUGABLE, false);
    }

    public void setDegbugable(boolean debugable) {
        SharedPreferences.Editor edit = spf.edit();
        edit.putBoolean(SP_KEY_DEBUGABLE, debugable);
        SharedPrefsCompat.applyOrCommit(edit);
    }

    public String getServerDomain() {
        // The fallback AvpConfig.cloudUrl is read on every call. Until setServerDomain is called,
        // the result follows whatever that static field holds at that moment.
        return spf.getString(SP_KEY_SERVER_DOAMIN, AvpConfig.cloudUrl);
    }

    public void setServerDomain(String serverDamain) {
        SharedPreferences.Editor edit = spf.edit();
        edit.putString(SP_KEY_SERVER_DOAMIN, serverDamain);
        SharedPrefsCompat.applyOrCommit(edit);
    }

    public String getAvpEditionType() {
        // An unset edition returns an empty string, which does not match STANDARD_EDITION, so
        // AvpIntentService lets updates run on an unconfigured install.
        return spf.getString(SP_KEY_EDITION_TYPE, "");
    }

    public void setAvpEditionType(String editionType) {
        SharedPreferences.Editor edit = spf.edit();
        edit.putString(SP_KEY_EDITION_TYPE, editionType);
        SharedPrefsCompat.applyOrCommit(edit);
    }


    public void setPluginHostVersionCode(int pluginHostVersionCode){
        SharedPreferences.Editor edit = spf.edit();
        edit.putInt(SP_KEY_PLUGIN_HOST_VERSIONCODE, pluginHostVersionCode);
        SharedPrefsCompat.applyOrCommit(edit);
    }


    public int getPluginHostVersionCode(){
        // Falls back to 0 when no host version code has been stored.
        return spf.getInt(SP_KEY_PLUGIN_HOST_VERSIONCODE,0);
    }



}

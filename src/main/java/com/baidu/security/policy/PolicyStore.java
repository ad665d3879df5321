/*
 * Persists scan policy values, user switches, a token and install-report bookkeeping in the
 * private "security_policy_config" preferences file. Each setter writes through
 * SharedPrefsCompat.applyOrCommit, and each getter supplies its own default when its key is
 * absent. The cc value acts as an override: when it is 1, the scan filter mode, server scan mode
 * and ACS type are computed from the low-risk and bde switches instead of the stored values.
 */
package com.baidu.security.policy;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.security.avp.api.util.SharedPrefsCompat;
import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class PolicyStore {

    private Context context;
    private SharedPreferences prefs;

    public PolicyStore(Context context) {
        super();
        this.context = context;
        // SharedPreferences hands out one shared object per file name in a process, so every
        // PolicyStore sees the same values.
        prefs = context.getSharedPreferences("security_policy_config", Context.MODE_PRIVATE);
    }

    //--------------- 保存上次拉取的所有数据 --------------------------------
    public void setScanFilterMode(int mode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ScanFilterMode", mode);
        SharedPrefsCompat.applyOrCommit(editor);
    }

    public void setServerScanMode(int mode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ServerScanMode", mode);
        SharedPrefsCompat.applyOrCommit(editor);
    }

    public void setCloudScanType(int type) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("cloudscan_type", type);
        SharedPrefsCompat.applyOrCommit(editor);
    }

    public void setServerAcsScanType(int type) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("server_acs_scan_type", type);
        SharedPrefsCompat.applyOrCommit(editor);
    }

    public void setScanRegion(int region) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("scan_region", region);
        SharedPrefsCompat.applyOrCommit(editor);
    }

    //----------------------设置本地服务器拉取信息-------------------------------
    public void setBdeSwitch(boolean bdeSwitch) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("user_bde_switch", bdeSwitch);
        SharedPrefsCompat.applyOrCommit(editor);
    }

    public void setToken(String token) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("token", token);
        SharedPrefsCompat.applyOrCommit(editor);
    }

    public void setLc(String lc) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lc", lc);
        SharedPrefsCompat.applyOrCommit(editor);
    }

    public boolean isBdeSwitch() {
        return prefs.getBoolean("user_bde_switch", false);
    }

    public boolean isLowRiskSwitch() {
        return prefs.getBoolean("user_show_lowrisk_switch", false);
    }

    //---------------返回本地服务器数据-------------------
    public int getCc() {
        return prefs.getInt("cc", 0);
    }

    public int getSfb() {
        // The sfb flag defaults to 1, unlike cc, which defaults to 0.
        return prefs.getInt("sfb", 1);
    }

    public String getToken() {
        // An unset token or lc reads as an empty string.
        return prefs.getString("token", "");
    }

    public String getLc() {
        return prefs.getString("lc", "");
    }

    public void setCc(int cc) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("cc", cc);
        SharedPrefsCompat.applyOrCommit(editor);
    }

    public void setSfb(int sfb) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sfb", sfb);
        SharedPrefsCompat.applyOrCommit(editor);
    }

    public void setLowRiskSwitch(boolean open) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("user_show_lowrisk_switch", open);
        SharedPrefsCompat.applyOrCommit(editor);
        // The stored mode is read only when cc is not 1, so writing 7 here keeps the unfiltered
        // mode in effect if cc later changes.
        if (getCc() == 1 && open) {//打开低风险开关后即使cc为1，也强制返回全部
            setScanFilterMode(7);
        }
    }

    public int getScanFilterMode() {
        // With cc 1 the stored mode is ignored and the result is 7 when the low-risk switch is on,
        // else 3; with any other cc the stored mode is used, defaulting to 3.
        return getCc() == 1 ? isLowRiskSwitch() ? 7 : 3//开启低风险开关后不过滤
                : prefs.getInt("ScanFilterMode", 3);
    }

    public int getServerScanMode() {
        // With cc 1 the bde switch picks 7 or 1; otherwise the stored mode is returned, default 1.
        return getCc() == 1 ? isBdeSwitch() ? 7 : 1 : prefs.getInt("ServerScanMode", 1);
    }

    public int getCloudScanType() {
        return prefs.getInt("cloudscan_type", 1);
    }

    /**
     * 阿卡索的类型
     */
    public int getServerAcsScanType() {
        // With cc 1 the bde switch picks 1 or 0; otherwise the stored type is returned, default 0.
        // For example, cc 1 with the bde switch on gives scan mode 7 and ACS type 1.
        return getCc() == 1 ? isBdeSwitch() ? 1 : 0 : prefs.getInt("server_acs_scan_type", 0);
    }

    public int getScanRegion() {
        return prefs.getInt("scan_region", 0);
    }

    //---------------定时发送初始化信息，控制发送逻辑用-------
    /**
     * 判断是否初始化数据发送成功
     */
    public boolean isSendInstallInfoSuccess() {
        // Stays false until setSendInstallInfoSuccess(true) is written; SecurityManager combines
        // it with the last try time to decide whether to resend.
        return prefs.getBoolean("send_install_info_success", false);
    }

    public long getLastTrySendInstallInfoTime() {
        return prefs.getLong("last_try_send_install_info_time", 0);
    }

    /**
     * Stores a millisecond wall-clock value; it reads as 0 when never written, so any elapsed-time
     * check treats the last try as long ago.
     */
    public void setLastTrySendInstallInfoTime(long time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_try_send_install_info_time", time);
        SharedPrefsCompat.applyOrCommit(editor);
    }

    /**
     * 用户体验改进计划
     *
     * @param b 是否开启
     */
    public void setOpenUserExperience(boolean b) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("open_user_experience", b);
        SharedPrefsCompat.applyOrCommit(editor);
    }

    /**
     * 是否启用云查引用缓存
     */
    public void setScanUsedCache(boolean b) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("scan_used_cache", b);
        SharedPrefsCompat.applyOrCommit(editor);
    }

    public boolean isScanUsedCache() {
        // Cache use defaults to on when it has never been set.
        return prefs.getBoolean("scan_used_cache", true);
    }

    /**
     * 标志初始化信息是否已经发送成功
     */
    public void setSendInstallInfoSuccess(boolean success) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("send_install_info_success", success);
        SharedPrefsCompat.applyOrCommit(editor);
    }

    public void setScanFilePath(String path) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("scan_file_path", path);
        SharedPrefsCompat.applyOrCommit(editor);
    }
}

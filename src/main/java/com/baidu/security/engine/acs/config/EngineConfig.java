/*
 * Stores the scan library's file paths, version and version name, plus a pre-update flag, in the
 * private preferences file "acs_engine_config". Each setter opens its own editor, writes one key
 * and hands the editor to SharedPrefsCompat.applyOrCommit. Each getter reads one key and supplies
 * a default when it is absent. A new EngineConfig on the same context therefore sees what earlier
 * instances wrote.
 */
package com.baidu.security.engine.acs.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.security.avp.api.util.SharedPrefsCompat;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.File;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class EngineConfig {

    /**
     * Kept only so getLocalLibPath can build its default path from the app's private directory.
     */
    private Context context;
    /**
     * Bound once in the constructor; every getter and setter goes through this instance.
     */
    private SharedPreferences sp;

    public EngineConfig(Context context) {
        this.context = context;
        this.sp = context.getSharedPreferences("acs_engine_config", Context.MODE_PRIVATE);
    }

    public void setCurrentScanEngineVersion(String value) {
        SharedPreferences.Editor edit = this.sp.edit();
        edit.putString("current_scan_local_engine_version", value);
        // The write is flushed here, so a getter called afterwards reads the new value.
        SharedPrefsCompat.applyOrCommit(edit);
    }

    public void setCurrentScanLibVersionName(String value) {
        SharedPreferences.Editor edit = this.sp.edit();
        edit.putString("current_scan_local_lib_version_name", value);
        SharedPrefsCompat.applyOrCommit(edit);
    }

    public void setLocalLibPath(String value) {
        SharedPreferences.Editor edit = this.sp.edit();
        edit.putString("local_lib_path", value);
        SharedPrefsCompat.applyOrCommit(edit);
    }

    public void setLocalLibPathBackup(String value) {
        SharedPreferences.Editor edit = this.sp.edit();
        edit.putString("local_lib_path_backup", value);
        SharedPrefsCompat.applyOrCommit(edit);
    }

    public String getLocalLibVersion() {
        // Defaults to "1" while no library version has been stored. LibUpdater writes the vid here
        // as a string after a verified install.
        return this.sp.getString("local_lib_version", "1");
    }

    public void setLocalLibVersionName(String value) {
        SharedPreferences.Editor edit = this.sp.edit();
        edit.putString("local_lib_version_name", value);
        SharedPrefsCompat.applyOrCommit(edit);
    }

    public boolean isPreUpdate() {
        return this.sp.getBoolean("pre_update", false);
    }

    public void setLocalLibVersion(String value) {
        SharedPreferences.Editor edit = this.sp.edit();
        edit.putString("local_lib_version", value);
        SharedPrefsCompat.applyOrCommit(edit);
    }

    public String getCurrentScanEngineVersion() {
        return this.sp.getString("current_scan_local_engine_version", "");
    }

    public String getCurrentScanLibVersionName() {
        return this.sp.getString("current_scan_local_lib_version_name", "");
    }

    public String getLocalLibPath() {
        // The default is the absolute path of "init.tgs" inside the SDK's private app directory.
        // getDir creates that directory if it is missing, but not the file.
        return this.sp.getString("local_lib_path", new File(this.context.getDir(com.baidu.security.engine.scan.config.EngineConfig.avpSdkDirName, Context.MODE_PRIVATE), "init.tgs").getAbsolutePath());
    }

    public String getLocalLibPathBackup() {
        // Empty until a first update moves the previous library path here.
        return this.sp.getString("local_lib_path_backup", "");
    }

    public String getLocalLibVersionName() {
        // Fixed fallback name returned until setLocalLibVersionName stores a real one.
        return this.sp.getString("local_lib_version_name", "20160606005");
    }

    public void setPreUpdate(boolean preUpdate) {
        SharedPreferences.Editor edit = this.sp.edit();
        edit.putBoolean("pre_update", preUpdate);
        SharedPrefsCompat.applyOrCommit(edit);
    }
}

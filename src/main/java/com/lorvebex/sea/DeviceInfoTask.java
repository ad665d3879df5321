/*
 * Checks device identity for tampering by reading each identifier and build property two ways and
 * recording every pair that differs as a ChangedField. One way uses low-level routes: a chain of
 * IMEI fallbacks, hidden settings APIs reached by reflection, and native property reads through
 * NativeTool. The other uses the public framework values. If anything differs, the items are put
 * on a ThreatReport and written as JSON with appKey, the base fields and an infoList of
 * field/oldvalue/newvalue entries. That JSON is passed through SafeUtils.encryptDesBase64 and
 * returned, and onSuccess sends it as report 27. With no context or no differences the result is
 * null and nothing is sent.
 */
package com.lorvebex.sea;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ijm.drisk.NativeTool;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHelper;
import org.xutils.common.task.AbsTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class DeviceInfoTask extends AbsTask<String> {

    @Override
    public String doBackground() {
        // The context comes from the shared helper singleton. Without it nothing can be read, so
        // the task returns null and onSuccess sends nothing.
        Context applicationContext = WxgzHelper.getInstance().getContext();
        if (applicationContext == null) {
            return null;
        }

        List<ChangedField> items = new ArrayList<>();
        String imei = null;
        // Without READ_PHONE_STATE, imei stays null. Any non-empty framework IMEI is then reported
        // as differing.
        if (DeviceInfo.hasPermission(applicationContext, "android.permission.READ_PHONE_STATE")) {
            // try each IMEI source in turn until one yields a valid value
            try {
                imei = SafeUtils.getImei(applicationContext);
                if (!SafeUtils.isValidImei(imei)) {
                    imei = SafeUtils.getImeiBySlot(applicationContext);
                    if (!SafeUtils.isValidImei(imei)) {
                        imei = SafeUtils.getImeiBySubscription(applicationContext);
                        if (!SafeUtils.isValidImei(imei)) {
                            imei = SafeUtils.getImeiByReflection(applicationContext);
                            if (!SafeUtils.isValidImei(imei)) {
                                imei = SafeUtils.getMeid(applicationContext);
                                if (!SafeUtils.isValidImei(imei)) {
                                    imei = SafeUtils.getImeiLegacy(applicationContext);
                                    if (!SafeUtils.isValidImei(imei)) {
                                        // The deprecated getDeviceId is the last resort, and its
                                        // result is kept even if it fails validation. An exception
                                        // at any step leaves imei at the value of the last step
                                        // that finished.
                                        imei = ((TelephonyManager) applicationContext.getSystemService("phone")).getDeviceId();
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }

        // read the android id through hidden settings APIs for the current user
        ContentResolver contentResolver = applicationContext.getContentResolver();
        String androidId = null;
        try {
            // The user id comes from this process's uid through the hidden UserHandle.getUserId.
            // All per-user reads below therefore target the user this app runs as.
            Method getUserId = Class.forName("android.os.UserHandle").getDeclaredMethod("getUserId", int.class);
            getUserId.setAccessible(true);
            int userId = (Integer) getUserId.invoke(null, android.os.Process.myUid());
            // The sets start empty. If a hidden field is missing on this platform, its branch is
            // simply not taken and the Secure cache route is used instead.
            HashSet<?> movedToSecure = new HashSet<>();
            HashSet<?> movedToLockSettings = new HashSet<>();
            HashSet<?> movedToGlobal = new HashSet<>();
            try {
                Class<?> globalClass = Class.forName("android.provider.Settings$Global");
                Field field = globalClass.getDeclaredField("MOVED_TO_SECURE");
                field.setAccessible(true);
                // The field is static, so Field.get ignores the object passed to it.
                movedToSecure = (HashSet<?>) field.get(globalClass);
            } catch (Exception e) {
            }
            try {
                Class<?> secureClass = Class.forName("android.provider.Settings$Secure");
                Field field = secureClass.getDeclaredField("MOVED_TO_LOCK_SETTINGS");
                field.setAccessible(true);
                movedToLockSettings = (HashSet<?>) field.get(secureClass);
            } catch (Exception e) {
            }
            try {
                Class<?> secureClass = Class.forName("android.provider.Settings$Secure");
                Field field = secureClass.getDeclaredField("MOVED_TO_GLOBAL");
                field.setAccessible(true);
                movedToGlobal = (HashSet<?>) field.get(secureClass);
            } catch (Exception e) {
            }

            boolean resolved = false;
            // If android_id is listed as moved to Secure, both special routes are skipped.
            // Otherwise it is read from Global if listed there, or from the lock settings service
            // if listed there. resolved is set only when one of these routes actually ran.
            if (!movedToSecure.contains("android_id")) {
                if (movedToGlobal.contains("android_id")) {
                    Method getStringForUser = Class.forName("android.provider.Settings$Global")
                            .getDeclaredMethod("getStringForUser", ContentResolver.class, String.class, int.class);
                    getStringForUser.setAccessible(true);
                    androidId = (String) getStringForUser.invoke(null, contentResolver, "android_id", userId);
                    resolved = true;
                } else if (movedToLockSettings.contains("android_id")) {
                    Method getService = Class.forName("android.os.ServiceManager").getDeclaredMethod("getService", String.class);
                    getService.setAccessible(true);
                    IBinder binder = (IBinder) getService.invoke(null, "lock_settings");
                    Class<?> stubClass = Class.forName("com.android.internal.widget.ILockSettings$Stub");
                    Method asInterface = stubClass.getDeclaredMethod("asInterface", IBinder.class);
                    asInterface.setAccessible(true);
                    Object lockSettings = asInterface.invoke(null, binder);
                    boolean isSystemUid = android.os.Process.myUid() == android.os.Process.SYSTEM_UID;
                    // The lock settings read is skipped for the system uid and when the binder
                    // gives no interface. resolved then stays false and the Secure cache route
                    // below runs. "0" is passed as the default value.
                    if (movedToLockSettings.contains("android_id") && lockSettings != null && !isSystemUid) {
                        androidId = (String) lockSettings.getClass()
                                .getDeclaredMethod("getString", String.class, String.class, int.class)
                                .invoke(lockSettings, "android_id", "0", userId);
                        resolved = true;
                    }
                }
            }
            if (!resolved) {
                // This reads the static name-value cache of Settings.Secure and calls
                // getStringForUser on that cache object. A null cache throws, which the catch
                // below turns into an empty id.
                Field cacheField = Class.forName("android.provider.Settings$Secure").getDeclaredField("sNameValueCache");
                cacheField.setAccessible(true);
                Object cache = cacheField.get(null);
                androidId = (String) cache.getClass()
                        .getDeclaredMethod("getStringForUser", ContentResolver.class, String.class, int.class)
                        .invoke(cache, contentResolver, "android_id", userId);
            }
        } catch (Exception e) {
            // Any reflection failure in this block, such as a hidden member missing on this
            // platform version, sets androidId to empty. That triggers the fallbacks below.
            e.printStackTrace();
            androidId = "";
        }

        // The second route calls Settings.Secure.getStringForUser directly. The public getString
        // is used only if that is also empty. In that case the low-level value equals the
        // framework value, so no ANDROID_ID difference is reported.
        if (TextUtils.isEmpty(androidId)) {
            try {
                Method getUserId = Class.forName("android.os.UserHandle").getDeclaredMethod("getUserId", int.class);
                getUserId.setAccessible(true);
                int userId = (Integer) getUserId.invoke(null, android.os.Process.myUid());
                Method getStringForUser = Class.forName("android.provider.Settings$Secure")
                        .getDeclaredMethod("getStringForUser", ContentResolver.class, String.class, int.class);
                getStringForUser.setAccessible(true);
                androidId = (String) getStringForUser.invoke(null, applicationContext.getContentResolver(), "android_id", userId);
            } catch (Exception e) {
                e.printStackTrace();
                androidId = "";
            }
            if (TextUtils.isEmpty(androidId)) {
                androidId = android.provider.Settings.Secure.getString(applicationContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            }
        }

        String serial = "";
        try {
            // The SDK level here comes from native code. From O on, the serial needs
            // READ_PHONE_STATE, and without it serial is null. Below O, ro.serialno is read
            // natively, falling back to Build.SERIAL when that is empty. An exception leaves
            // serial at its last value, which starts as "".
            if (NativeTool.getSd() >= Build.VERSION_CODES.O) {
                if (!DeviceInfo.hasPermission(applicationContext, "android.permission.READ_PHONE_STATE")) {
                    serial = null;
                } else {
                    serial = Build.getSerial();
                }
            } else {
                serial = NativeTool.pGet("ro.serialno", null);
                if (TextUtils.isEmpty(serial)) {
                    serial = Build.SERIAL;
                }
            }
        } catch (Exception e) {
        }

        // Each property is read natively with null passed as the default. These values are
        // compared against the matching Build fields below.
        String manufacturer = NativeTool.pGet("ro.product.manufacturer",null);
        String brand = NativeTool.pGet("ro.product.brand",null);
        String model = NativeTool.pGet("ro.product.model",null);
        String device = NativeTool.pGet("ro.product.device",null);
        String board = NativeTool.pGet("ro.product.board",null);
        String hardware = NativeTool.pGet("ro.hardware",null);
        String bootloader = NativeTool.pGet("ro.bootloader",null);
        String buildId = NativeTool.pGet("ro.build.id",null);
        int sdkInt = NativeTool.getSd();
        String buildDisplay = NativeTool.pGet("ro.build.display.id",null);
        String buildProduct = NativeTool.pGet("ro.product.name",null);
        String buildIncremental = NativeTool.pGet("ro.build.version.incremental",null);
        String buildRelease = NativeTool.pGet("ro.build.version.release",null);
        String buildCodename = NativeTool.pGet("ro.build.version.codename",null);
        String buildTags = NativeTool.pGet("ro.build.tags",null);
        String buildType = NativeTool.pGet("ro.build.type",null);
        String buildFp = NativeTool.pGet("ro.build.fingerprint",null);

        // These are the framework-side values that the low-level readings are compared against.
        String imeiSystem = DeviceInfo.getImei(applicationContext);
        String androidIdSystem = null;
        String serialSystem = "";
        try {
            androidIdSystem = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }

        try {
            // This branch uses Build.VERSION.SDK_INT, while the low-level serial used the native
            // SDK level. If the two levels disagree, the two sides can take different routes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!DeviceInfo.hasPermission(applicationContext, "android.permission.READ_PHONE_STATE")) {
                    serialSystem = null;
                } else {
                    serialSystem = Build.getSerial();
                }
            } else {
                serialSystem = Build.SERIAL;
            }
        } catch (Exception e) {
        }

        // record every value where the framework differs from the raw system property
        if (!TextUtils.isEmpty(imeiSystem) && !imeiSystem.equals(imei)) {
            // A null or empty framework IMEI is never reported, whatever the low-level value is.
            items.add(new ChangedField("IMEI", imeiSystem, imei));
        }

        if (!TextUtils.isEmpty(androidIdSystem) && !androidIdSystem.equals(androidId)) {
            items.add(new ChangedField("ANDROID_ID", androidIdSystem, androidId));
        }

        // A null serialSystem (no permission from O on) is never reported, but an empty one is.
        // For example, serialSystem "abc" against a null serial is added.
        if (serialSystem != null && !serialSystem.equals(serial)) {
            items.add(new ChangedField("Build.SERIAL", serialSystem, serial));
        }
        // A field is reported when the framework value is null and the native value is non-empty,
        // or when the framework value is non-null and unequal. A null native value counts as
        // unequal: Build.MANUFACTURER "x" against native null is reported. BRAND, MODEL, DEVICE,
        // BOOTLOADER and ID use the same rule.
        if ((Build.MANUFACTURER == null && !TextUtils.isEmpty(manufacturer)) ||
                (Build.MANUFACTURER != null && !Build.MANUFACTURER.equals(manufacturer))) {
            items.add(new ChangedField("Build.MANUFACTURER", Build.MANUFACTURER, manufacturer));
        }
        if ((Build.BRAND == null && !TextUtils.isEmpty(brand)) ||
                (Build.BRAND != null && !Build.BRAND.equals(brand))) {
            items.add(new ChangedField("Build.BRAND", Build.BRAND, brand));
        }
        if ((Build.MODEL == null && !TextUtils.isEmpty(model)) ||
                (Build.MODEL != null && !Build.MODEL.equals(model))) {
            items.add(new ChangedField("Build.MODEL", Build.MODEL, model));
        }
        if ((Build.DEVICE == null && !TextUtils.isEmpty(device)) ||
                (Build.DEVICE != null && !Build.DEVICE.equals(device))) {
            items.add(new ChangedField("Build.DEVICE", Build.DEVICE, device));
        }
        // A null native board becomes "". The pair is skipped when both sides are empty, or when
        // Build.BOARD is "unknown" and the native value is empty. Any other mismatch is reported.
        // For example, "unknown" against native null gives realBoard "", and nothing is added.
        String realBoard = board == null ? "" : board;

        if ((!TextUtils.isEmpty(Build.BOARD) || !TextUtils.isEmpty(realBoard))
                && (!"unknown".equals(Build.BOARD) || !TextUtils.isEmpty(realBoard)) && !realBoard.equals(Build.BOARD)) {
            items.add(new ChangedField("Build.BOARD", Build.BOARD, realBoard));
        }


        String realHardware = hardware == null ? "" : hardware;
        // The pair is skipped when both sides are empty, and in the single case where native is
        // "mt6765" and the framework value is "mt6762", ignoring case. Any other difference is
        // reported.
        if ((!TextUtils.isEmpty(realHardware) || !TextUtils.isEmpty(Build.HARDWARE)) &&
                (!"mt6765".equalsIgnoreCase(realHardware) || !"mt6762".equalsIgnoreCase(Build.HARDWARE))) {
            if (!realHardware.equals(Build.HARDWARE)) {
                items.add(new ChangedField("Build.HARDWARE", Build.HARDWARE, realHardware));
            }
        }


        if ((Build.BOOTLOADER == null && !TextUtils.isEmpty(bootloader)) ||
                (Build.BOOTLOADER != null && !Build.BOOTLOADER.equals(bootloader))) {
            items.add(new ChangedField("Build.BOOTLOADER", Build.BOOTLOADER, bootloader));
        }


        if (((Build.ID == null && !TextUtils.isEmpty(buildId)) ||
                (Build.ID != null && !Build.ID.equals(buildId)))) {
            items.add(new ChangedField("Build.ID", Build.ID, buildId));
        }

        // The SDK levels are compared as ints and stored as strings.
        if (Build.VERSION.SDK_INT != sdkInt) {
            items.add(new ChangedField("Build.VERSION.SDK_INT", String.valueOf(Build.VERSION.SDK_INT), String.valueOf(sdkInt)));
        }

        // The check is written as an empty then-branch with the report in the else. Unlike the
        // fields after it, DISPLAY is reported only when the native value is non-empty. A
        // framework "x" against native null is not reported.
        if (!(Build.DISPLAY == null && !TextUtils.isEmpty(buildDisplay)) &&
                !(Build.DISPLAY != null && !TextUtils.isEmpty(buildDisplay) && !Build.DISPLAY.equals(buildDisplay))) {
        } else {
            items.add(new ChangedField("Build.DISPLAY", Build.DISPLAY, buildDisplay));
        }

        // PRODUCT and the fields that follow use the same rule as MANUFACTURER, written in negated
        // form.
        if (!(Build.PRODUCT == null && !TextUtils.isEmpty(buildProduct)) && !(Build.PRODUCT != null && !Build.PRODUCT.equals(buildProduct))) {
        } else {
            items.add(new ChangedField("Build.PRODUCT", Build.PRODUCT, buildProduct));
        }

        if (!(Build.VERSION.INCREMENTAL == null && !TextUtils.isEmpty(buildIncremental)) &&
                !(Build.VERSION.INCREMENTAL != null && !Build.VERSION.INCREMENTAL.equals(buildIncremental))) {
        } else {
            items.add(new ChangedField("Build.VERSION.INCREMENTAL", Build.VERSION.INCREMENTAL, buildIncremental));
        }

        if (!(Build.VERSION.RELEASE == null && !TextUtils.isEmpty(buildRelease)) &&
                !(Build.VERSION.RELEASE != null && !Build.VERSION.RELEASE.equals(buildRelease))) {
        } else {
            items.add(new ChangedField("Build.VERSION.RELEASE", Build.VERSION.RELEASE, buildRelease));
        }

        if (!(Build.VERSION.CODENAME == null && !TextUtils.isEmpty(buildCodename)) &&
                !(Build.VERSION.CODENAME != null && !Build.VERSION.CODENAME.equals(buildCodename))) {
        } else {
            items.add(new ChangedField("Build.VERSION.CODENAME", Build.VERSION.CODENAME, buildCodename));
        }

        if (!(Build.TAGS == null && !TextUtils.isEmpty(buildTags)) &&
                !(Build.TAGS != null && !Build.TAGS.equals(buildTags))) {
        } else {
            items.add(new ChangedField("Build.TAGS", Build.TAGS, buildTags));
        }

        if (!(Build.TYPE == null && !TextUtils.isEmpty(buildType)) &&
                !(Build.TYPE != null && !Build.TYPE.equals(buildType))) {
        } else {
            items.add(new ChangedField("Build.TYPE", Build.TYPE, buildType));
        }

        if (!(Build.FINGERPRINT == null && !TextUtils.isEmpty(buildFp)) &&
                !(Build.FINGERPRINT != null && !Build.FINGERPRINT.equals(buildFp))) {
        } else {
            items.add(new ChangedField("Build.FINGERPRINT", Build.FINGERPRINT, buildFp));
        }

        // A report is built only if at least one field differed.
        if (!items.isEmpty()) {
            ThreatReport report = new ThreatReport();
            report.items = items;
            // The base info is set on the report here, so putBaseFields can copy it into the JSON
            // below.
            SafeUtils.fillBaseInfo(applicationContext, report, null);

            String appkey = WxgzHelper.getInstance().getAppkey();

            JSONObject resultJson = new JSONObject();
            try {
                // A null appKey becomes "", so the key is always present. The item name and values
                // below are handled the same way.
                if (appkey == null) {
                    resultJson.put("appKey", "");
                } else {
                    resultJson.put("appKey", appkey);
                }

                SafeUtils.putBaseFields(resultJson, report);

                JSONArray infoList = new JSONArray();
                if (report.items != null) {
                    for (int i = 0, size = report.items.size(); i < size; i++) {
                        ChangedField item = report.items.get(i);
                        JSONObject jo = new JSONObject();
                        if (item.name == null) {
                            jo.put("field", "");
                        } else {
                            jo.put("field", item.name);
                        }
                        if (item.oldValue == null) {
                            jo.put("oldvalue", "");
                        } else {
                            jo.put("oldvalue", item.oldValue);
                        }
                        if (item.newValue == null) {
                            jo.put("newvalue", "");
                        } else {
                            jo.put("newvalue", item.newValue);
                        }

                        infoList.put(jo);
                    }
                }
                // A JSONException stops filling the object, but the partly built object is still
                // serialized, encrypted and returned.
                resultJson.put("infoList", infoList);
            } catch (JSONException e) {
            }

            String result = resultJson.toString();
            if (result != null) {
                // The encrypted string is what onSuccess receives and sends.
                result = SafeUtils.encryptDesBase64(result);
                return result;
            }
        }

        return null;
    }

    @Override
    public void onSuccess(String result) {
        // A null or empty result means no context or no differences. Only a non-empty result is
        // sent, as report 27, through the ReportManager holder singleton.
        if (!TextUtils.isEmpty(result)) {
            ReportManager.Holder.INSTANCE.sendReport(27, result);
        }
    }

    @Override
    public void onError(Throwable throwable, boolean b) {

    }
}

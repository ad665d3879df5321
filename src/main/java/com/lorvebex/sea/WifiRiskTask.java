/*
 * Check task 46 that flags an unencrypted current Wi-Fi. It looks for the scan result whose BSSID
 * matches the connected one (ignoring case). If that entry's capabilities mention none of WEP, WPA
 * or SAE, it records ssid, bssid and risk "open".
 */
package com.lorvebex.sea;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * Wi-Fi 风险检测：当前连接的 Wi-Fi 没有加密（扫描结果中不含 WEP/WPA/SAE）
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class WifiRiskTask extends CheckTask {
    public WifiRiskTask() {
        super(46, "Wi-Fi 安全", "Wi-Fi 风险");
    }

    @Override
    protected boolean detect(Context context) throws Exception {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        // Without connection info or a BSSID there is nothing to compare, so no risk is reported.
        if (info == null || info.getBSSID() == null) {
            return false;
        }
        for (ScanResult result : wm.getScanResults()) {
            // Null capabilities count as empty and so as open. Example: "[ESS]" is open, while
            // "[WPA2-PSK-CCMP][ESS]" contains WPA and is not.
            String caps = result.capabilities == null ? "" : result.capabilities;
            if (info.getBSSID().equalsIgnoreCase(result.BSSID)
                    && !caps.contains("WEP") && !caps.contains("WPA") && !caps.contains("SAE")) {
                found.put("ssid", result.SSID).put("bssid", result.BSSID).put("risk", "open");
                return true;
            }
        }
        // Also reached when the connected BSSID is not in the scan list.
        return false;
    }
}

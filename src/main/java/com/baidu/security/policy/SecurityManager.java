/*
 * Process-wide facade over PolicyStore that also reports install info to the server. The first
 * getInstance call builds the store and schedules a background check. When the network is up, that
 * check sends the heartbeat if no send has succeeded yet or if the last try was over a day ago.
 * Other methods either forward to the store or call PolicyClient to pull the policy. Pulled
 * responses are returned to the caller and are not written to the store here.
 */
package com.baidu.security.policy;

import android.content.Context;

import com.baidu.security.net.BackgroundExecutor;
import com.baidu.security.net.TrafficTagHelper;
import com.baidu.security.avp.config.SdkConfig;
import com.baidu.security.util.FileUtils;
import com.baidu.security.util.Logger;
import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 扫描配置管理
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SecurityManager {

    private PolicyStore store;
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile SecurityManager instance;

    private SecurityManager(final Context context) {
        store = new PolicyStore(context);
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // 未发送成功或距上次尝试超过一天时重新发送
                if (NetworkUtils.isNetworkAvailable(context)) {
                    // The window is 24 * 60 * 60 * 1000 = 86,400,000 ms; because this runs only
                    // when the singleton is built, the check happens once per process.
                    if (!store.isSendInstallInfoSuccess() || (System.currentTimeMillis() - store.getLastTrySendInstallInfoTime() > 24 * 60 * 60 * 1000)) {
                        Logger.logInfo(SdkConfig.avpSdkName, "SecurityCapalityManager sendInstallInfoSuccess() : " + store.isSendInstallInfoSuccess() + " ; current time gap : " + (System.currentTimeMillis() - store.getLastTrySendInstallInfoTime()));
                        // The try time is saved before sending, so a failed send is retried at the
                        // next process start only because the success flag stays false.
                        store.setLastTrySendInstallInfoTime(System.currentTimeMillis());
                        sendInstallInfo();
                    }

                }
            }
        });
    }

    /**
     * Only the first caller's context is kept; later context arguments are ignored once the
     * instance exists.
     */
    public static SecurityManager getInstance(Context context) {
        if (null == instance) {
            synchronized (SecurityManager.class) {
                if (instance == null) {
                    instance = new SecurityManager(context);
                }
            }
        }
        return instance;
    }


    /**
     * 发送设备信息数据
     */
    public void sendInstallInfo() {
        try {
            // Tags this thread's traffic for the heartbeat; the finally block clears the tag even
            // if the request throws.
            TrafficTagHelper.setTrafficTag(0x20008);
            boolean status = new PolicyClient().sendHeartbeat(new SendHeartbeatRequest(com.baidu.security.core.SdkConfig.getInstance().getSdkVersionName()));
            Logger.logInfo(SdkConfig.avpSdkName, " checkSendInitData success : " + status);
            // A failed heartbeat leaves the flag untouched; nothing here sets it back to false.
            if (status) {
                store.setSendInstallInfoSuccess(true);
            }

        } finally {
            TrafficTagHelper.clearTrafficTag();
        }

    }

    /**
     * 用户体验改进计划
     *
     * @param b 是否开启
     */
    public void setOpenUserExperience(boolean b) {
        store.setOpenUserExperience(b);
    }

    /**
     * 是否启用云查引用缓存
     */
    public void setScanUsedCache(boolean b) {
        store.setScanUsedCache(b);
    }

    //-------------上次拉取返回结果设置到store中,以便获取

    /**
     * 扫描逻辑过滤方式
     */
    public int getScanFilterMode() {
        return store.getScanFilterMode();
    }

    /**
     * 云查的扫描类型
     */
    public int getCloudScanType() {
        return store.getCloudScanType();
    }

    /**
     * 阿卡索云查的类型
     */
    public int getServerAcsScanType() {
        return store.getServerAcsScanType();
    }

    /**
     * 云查的ACS和MSP类型
     */
    public int getServerScanMode() {
        return store.getServerScanMode();
    }

    public int getScanRegion() {
        return store.getScanRegion();
    }

    /***
     * 灰度标志位
     */
    public int getSfb() {
        return store.getSfb();
    }

    /**
     * 获取使用云查引用缓存
     */
    public boolean isScanUsedCache() {
        return store.isScanUsedCache();
    }


    /**
     * 拉取安全策略
     */
    public SecurityPolicyResponse pullSecurityPolicy() {
        // Returns null if the client returns null or throws; any exception is logged and not
        // rethrown.
        SecurityPolicyResponse response = null;
        try {
            response = new PolicyClient().pullSecurityPolicy(new SecurityPolicyRequest());
            if (response != null) {
                Logger.logInfo(SdkConfig.avpSdkName, " pullSecurityPolicy response : " + response.toString());
            }
        } catch (Exception e) {
            Logger.logInfo(SdkConfig.avpSdkName, "pullSecurityPolicy Exception e : " + e.toString());
            FileUtils.logException(e);
        }
        return response;
    }

    public void setBdeSwitch(boolean bdeSwitch) {
        store.setBdeSwitch(bdeSwitch);
    }

    public void setToken(String token) {
        store.setToken(token);
    }

    public void setLowRiskSwitch(boolean lowRiskSwitch) {
        store.setLowRiskSwitch(lowRiskSwitch);
    }

    public void setLc(String lc) {
        store.setLc(lc);
    }
}

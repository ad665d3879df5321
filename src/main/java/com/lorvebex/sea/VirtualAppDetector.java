/*
 * Checks whether the current process is associated with any package in a fixed list, using two
 * independent signals. findVirtualAppPackage looks for a listed name inside this app's files
 * directory path. isVirtualEnvironment looks for one in the process's memory map. Both use plain
 * substring matching against the same array, and the class is used through a lazily created
 * singleton.
 */
package com.lorvebex.sea;

import android.content.Context;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class VirtualAppDetector {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    public static volatile VirtualAppDetector instance;

    /**
     * The order matters: findVirtualAppPackage returns the first entry that matches. Because
     * matching is by substring, an entry also matches any longer path that contains it.
     */
    public String[] virtualAppPackages = {"com.bly.dkplat", "com.lbe.parallel",
            "com.excelliance.dualaid", "com.lody.virtual", "io.va.exposed",
            "io.xudwoftencentmm", "com.xzj.multiapps", "com.qyqd",
            "com.deniu.multi", "com.rinzz.avataryouzi", "com.qihoo.magic",
            "com.jiubang.commerce.gomultiple", "com.dual.dualgenius",
            "com.vmos.pro", "com.ludashi.dualspace",
            "com.godinsec.godinsec_private_space", "com.pomelo.doublebox",
            "com.trendmicro.tmas",
            "com.polestar.super.clone", "com.applisto.appcloner",
            "com.jz.xspace", "cn.chuci.and.wkfenshen", "info.red.virtual",
            "info.xiangyin.virtual", "com.droi.adocker.pro",
            "do.multiple.cloner", "com.excean.maid", "com.by.chaos",
            "com.wangniu.locklock", "com.zhushou.weichat",
            "com.hanyuejian.multrun", "club.vxv.virtual.wechat10",
            "com.boly.opentreasure", "com.jtjsb.weishangdkxh",
    		"com.ssapk.smartapp", "com.leaves.mulopen"};

    public static VirtualAppDetector getInstance() {
        if (instance == null) {
            synchronized (VirtualAppDetector.class) {
                if (instance == null) {
                    instance = new VirtualAppDetector();
                }
            }
        }
        return instance;
    }

    /**
     * Example: a files path of /data/data/com.lody.virtual/virtual/data/user/0/app/files contains
     * com.lody.virtual, so that entry is returned. A path with no listed name gives null.
     */
    public String findVirtualAppPackage(Context context) {
        String appPath = context.getFilesDir().getPath();
        for (String packagename : virtualAppPackages) {
            if (appPath != null && appPath.contains(packagename)) {
                return packagename;
            }
        }
        return null;
    }

    public boolean isVirtualEnvironment() {
        // Looks for a known virtual app package in this process's memory map
        BufferedReader reader = null;
        try {
            // Each line is checked against every package, and the method returns true on the first
            // hit.
            reader = new BufferedReader(new FileReader("/proc/self/maps"));
            String line;
            while ((line = reader.readLine()) != null) {
                for (String pkg : virtualAppPackages) {
                    if (line.contains(pkg)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }
}

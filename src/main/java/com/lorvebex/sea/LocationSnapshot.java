/*
 * Pairs a Location with the time it was taken; neither field is checked.
 */
package com.lorvebex.sea;

import android.location.Location;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 某一时刻取得的位置
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class LocationSnapshot {
    public long time;
    public Location location;
}

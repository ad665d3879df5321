/*
 * Callback that receives a Context, a report data string and its numeric type.
 */
package com.lorvebex.sea;

import android.content.Context;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public interface ReportCallback
{
    void report( Context context, String reportData, int reportType);
}

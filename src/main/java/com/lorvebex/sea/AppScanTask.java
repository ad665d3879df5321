/*
 * Runs as a background task that collects the source APK path of each installed package without
 * the system flag. It hands that list, together with the controller, to the controller's engine to
 * scan. Results go through the controller, not through the task result, which is always null.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.wangsu.muf.plugin.ModuleAnnotation;
import org.xutils.common.task.AbsTask;

import java.util.ArrayList;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AppScanTask extends AbsTask<String> {
  public final ScanController controller;

  public AppScanTask(ScanController controller) {
    this.controller = controller;
  }

  @Override
  public String doBackground() {
    if(controller.engine != null) {
      Context context=controller.context;
      ArrayList<String> apkPaths = new ArrayList<String>();
      try {
        // The listing is read from the context stored on the controller, so the controller's
        // context must be set before this task runs.
        List<PackageInfo> infoList = context.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (PackageInfo packageInfo : infoList) {
          // FLAG_SYSTEM is tested as a bit mask, so only packages with that bit clear are queued
          // for scanning.
          if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            apkPaths.add(packageInfo.applicationInfo.sourceDir);
          }
        }
      } catch (Exception e){
      }
      // This runs even when listing packages threw, so the engine can be given a partial or empty
      // list.
      controller.engine.startScan(apkPaths,controller);
    } else {
      String str=new StringBuilder().append("================= startScan fail avpScanEngine= ").append(controller.engine).toString();
    }
    return null;
  }

  @Override
  public void onSuccess(String result) {

  }

  @Override
  public void onError(Throwable e, boolean isCallbackError) {

  }
}

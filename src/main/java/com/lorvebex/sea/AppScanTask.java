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
  public final ScanController engine;

  public AppScanTask(ScanController controller) {
    this.engine = controller;
  }

  @Override
  public String doBackground() {
    if(engine.engine != null) {
      Context context=engine.context;
      ArrayList<String> apkPageList = new ArrayList<String>();
      try {
        List<PackageInfo> infoList = context.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (PackageInfo packageInfo : infoList) {
          if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            apkPageList.add(packageInfo.applicationInfo.sourceDir);
          }
        }
      } catch (Exception e){
      }
      engine.engine.startScan(apkPageList,engine);
    } else {
      String str=new StringBuilder().append("================= startScan fail avpScanEngine= ").append(engine.engine).toString();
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

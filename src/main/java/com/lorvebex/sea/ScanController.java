/*
 * Receives callbacks from the antivirus scan engine and turns finished results into upload data.
 * When loading succeeds it keeps and initialises the engine, then posts message 100 carrying it,
 * which makes ScanHandler start an AppScanTask; a load failure posts 100 with a null object, which
 * starts nothing. onAvpFinish builds a BaseInfoAPP for each result of level 2 or higher. It reads
 * the label, package name and permissions from the APK at the result's path, and the hashes from
 * the result's JSON. It then posts the list as message 111, and the handler uploads it through
 * Tracker when it is non-empty.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.baidu.security.avp.api.IAvpScanEngine;
import com.baidu.security.avp.api.IAvpScanEngineFactoryListener;
import com.baidu.security.avp.api.IAvpScanEngineListener;
import com.baidu.security.avp.api.model.AvpScanResult;
import com.baidu.security.avp.api.model.AvpThreatInfo;
import com.ijm.security.bean.BaseInfoAPP;
import com.ijm.security.bean.DangerActionBean;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.Tracker;
import org.xutils.x;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 扫描接口实现，实现扫描结果的收集以及监听通知
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ScanController implements IAvpScanEngineListener, IAvpScanEngineFactoryListener {

	/**
	 * Volatile, so a reference written on one thread is seen by the others.
	 */
	public static volatile ScanController instance;

	/**
	 * Must be set before onAvpSdkLoadingSuccess or onAvpFinish runs, because both use it.
	 */
	public Context context;

	public IAvpScanEngine engine;

	/**
	 * Created with the controller, on the Looper of the constructing thread.
	 */
	public ScanHandler handler = new ScanHandler(this);

	public long scanStartTime;
	public long loadStartTime;

	public ArrayList<BaseInfoAPP> dangerList;
	/**
	 * Scratch fields overwritten for each dangerous result; after a finish they hold the values
	 * from the last one.
	 */
	public String packageName;
	public String appName;
	public boolean isDanger;
	public String apkMd5;
	public String sha1;

	@Override
	public void onAvpCancel() {
		// Messages 103 and 102 fall into ScanHandler's default branch.
		handler.sendEmptyMessage(103);
	}

	@Override
	public void onAvpFinish(List<AvpScanResult> results) {
		// A fresh list is built on every finish, even when results are null or empty, so message
		// 111 is always posted.
		dangerList = new ArrayList<>();
		if(results != null && !results.isEmpty()){
			int size = results.size();
			for(int i = 0; i < size; i++){
				AvpScanResult scanResult = results.get(i);
				// Results below level 2 are skipped: level 1 is dropped, while levels 2 and 3 are
				// kept.
				if(scanResult.getLevel() >= 2){
					BaseInfoAPP danger = new BaseInfoAPP();

					String appDest = scanResult.getPath();
					PackageManager pm = context.getPackageManager();

					PackageInfo info = pm.getPackageArchiveInfo(appDest,
							PackageManager.GET_SIGNATURES);

					if (info != null) {
						ApplicationInfo appInfo = info.applicationInfo;
						// Pointing both source paths at the archive lets getApplicationLabel
						// resolve the label of an APK that is not installed.
						appInfo.sourceDir = appDest;
						appInfo.publicSourceDir = appDest;
						appName = pm.getApplicationLabel(appInfo).toString();
					} else {
						appName = null;
					}
					isDanger = scanResult.getLevel() >= 2 ? true : false;
					PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(appDest, PackageManager.GET_SIGNATURES);
					// If the archive cannot be parsed, the package name is an empty string.
					packageName = pi != null ? pi.applicationInfo.packageName : "";

					// The JSON is tokenised once for each key, so a missing apkmd5 or sha1 blanks
					// only that one field.
					JSONTokener jsonTokener = new JSONTokener(scanResult.getJsonResult());
					try{
						JSONObject object = (JSONObject) jsonTokener.nextValue();
						apkMd5 = object.getString("apkmd5");
					}catch (JSONException e){
						apkMd5 = "";
					}
					JSONTokener jsonTokener2 = new JSONTokener(scanResult.getJsonResult());
					try{
						JSONObject object = (JSONObject) jsonTokener2.nextValue();
						sha1 = object.getString("sha1");
					}catch (JSONException e){
						sha1 = "";
					}
					PackageManager packageManager = context.getPackageManager();
					ArrayList<String> permissions = new ArrayList<String>();
					// Permissions come from a separate archive parse; an unreadable APK gives an
					// empty list.
					PackageInfo packageInfo = packageManager.getPackageArchiveInfo(appDest, PackageManager.GET_PERMISSIONS);
					if (packageInfo != null) {
						String[] arr = packageInfo.requestedPermissions;
						if(arr != null && arr.length > 0){
							for(int j = 0; j < arr.length; j++){
								permissions.add(arr[j]);
							}
						}
					}
					danger.appPermissions = permissions;
					danger.appName = appName;
					danger.isDanger = isDanger;
					danger.packageName = packageName;
					danger.apkMd5 = apkMd5;
					danger.sha1 = sha1;
					danger.appLevel = scanResult.getLevel();
					danger.appPath = appDest;
					danger.isStubbornVirus = scanResult.isStubbornVirus();
					// isDanger is true for every result that reaches this point, so threat details
					// are collected whenever the engine supplies them.
					if(isDanger){
						List<AvpThreatInfo> threatInfos = scanResult.getThreatInfos();
						ArrayList<DangerActionBean> dangerActionStores = new ArrayList<>();
						if(threatInfos != null && threatInfos.size() > 0){
							for(AvpThreatInfo threatInfo : threatInfos){
								DangerActionBean actionStore = new DangerActionBean();
								List<String> types = threatInfo.getRisks();
								List<String> behavior = threatInfo.getBehaviors();
								List<String> action = threatInfo.getActions();
								List<String> privacy = threatInfo.getPrivacies();
								List<String> style = threatInfo.getStyles();
								actionStore.setVirusTypes(types);
								actionStore.setRisks(behavior, action, privacy, style);
								actionStore.virusLevel = threatInfo.getRating();
								actionStore.riskName = threatInfo.getName();
								actionStore.description = threatInfo.getDescription();
								dangerActionStores.add(actionStore);
							}
							// With no threat infos, dangerActionStores is left unset for this
							// entry.
							danger.dangerActionStores = dangerActionStores;
						}
					}
					dangerList.add(danger);
				}
			}
		}
		Message message = Message.obtain();
		message.obj = dangerList;
		message.what = 111;
		// Posting hands the list to the handler's thread for upload.
		handler.sendMessage(message);
		String timing = "onAvpFinish" + "**********************************************************************************" + "耗时：" + (System.currentTimeMillis() - scanStartTime);
	}

	@Override
	public void onAvpSdkLoadingFail() {
		Message message = handler.obtainMessage(100);
		message.obj = null;
		handler.sendMessage(message);

	}

	@Override
	public void onAvpSdkLoadingStart() {
		loadStartTime = System.currentTimeMillis();
	}

	@Override
	public void onAvpSdkLoadingSuccess(IAvpScanEngine iAvpScanEngine) {
		String factoryUseTime = "================= onAvpSdkLoadingSuccess factoryUseTime : "+(System.currentTimeMillis()-loadStartTime);
		engine = iAvpScanEngine;

		// The engine is initialised before message 100 is posted, so AppScanTask receives an
		// engine that is already initialised.
		engine.init(context, null, null);
		Message message = handler.obtainMessage(100);
		message.obj = iAvpScanEngine;
		handler.sendMessage(message);

		String enginestate = "================= onAvpSdkLoadingSuccess ================= engine == null : " + (engine == null);
	}

	@Override
	public void onAvpStart() {
		handler.sendEmptyMessage(102);
	}



	@Override
	public void onAvpEnd() {

	}

	@Override
	public void onAvpProgress(int i, int i1, AvpScanResult avpScanResult) {

	}

	@ModuleAnnotation("wxgz_safe_main_aar-release")
	public static class ScanHandler extends android.os.Handler {
		public ScanController owner;

		public ScanHandler(ScanController controller) {
			this.owner = controller;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 100:
					// A null object, as posted by onAvpSdkLoadingFail, starts no scan.
					if(msg.obj != null){
						x.task().start(new AppScanTask(owner));
					}
					break;
				case 111:
					// The cast depends on onAvpFinish being the only sender of message 111.
					ArrayList<BaseInfoAPP> dangerList = (ArrayList<BaseInfoAPP>) msg.obj;
					if(dangerList == null){
						return;
					}
					String dangerDebug = "=======  avpScanEngine onFinish danagerList.size "+dangerList.size();
					if(!dangerList.isEmpty()){
						Tracker.uploadVirus(dangerList);
					}
					break;
				default:
					break;
			}
		}
	}
}

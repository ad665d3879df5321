/*
 * Background task that turns a measured clock-speed factor into an encrypted anomaly report and
 * sends it. doBackground builds a SpeedReport with three timestamped attack steps and fills the
 * shared base fields through SafeUtils. It then writes the report as JSON and encrypts the text.
 * The task framework passes that result to onSuccess, which sends it through the ReportManager
 * singleton as report type 25.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.text.TextUtils;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHelper;
import com.ixnetec.sdk.entity.AttackStep;
import org.xutils.common.task.AbsTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@ModuleAnnotation("wxgz_safe_main_aar-release") public class SpeedCheckTask extends AbsTask<String>
{
    /**
     * Measured speed factor. Values above 1 are described as acceleration, and all others,
     * including exactly 1, as deceleration.
     */
    public final float  speed;

    public SpeedCheckTask(ReportManager manager, float speed){
        super();
        this.speed = speed;
    }

	@Override
    public void onError(Throwable ex, boolean bIsOnCallback) {
        DebugLog.printError(ex);
    }

    @Override
    public String doBackground() {
        Context context = WxgzHelper.getInstance().getContext();
        // Without a Context no report is built and null is returned, which onSuccess logs instead
        // of sending.
        if (context != null){
			ThreadLocal<SimpleDateFormat> df = TimeUtil.dateFormat;
			long currentTimeMillis=System.currentTimeMillis();
			String def_str = "";
            ArrayList attackStep=new ArrayList();
			if(speed>1){
				attackStep.add(new AttackStep(currentTimeMillis,"开始检测系统时间速度;"));
				attackStep.add(new AttackStep(System.currentTimeMillis(),"检测到系统被加速"+speed+"倍左右;"));
			}else{
				attackStep.add(new AttackStep(currentTimeMillis,"开始检测系统时间速度;"));
				attackStep.add(new AttackStep(System.currentTimeMillis(),"检测到系统被减速"+speed+"倍左右;"));
			}
			attackStep.add(new AttackStep(System.currentTimeMillis(),"判定为系统时间速度异常;"));
            SpeedReport checkReportData = new SpeedReport();
            checkReportData.speed=speed;
            checkReportData.attackSteps=attackStep;
            SafeUtils.fillBaseInfo(context, checkReportData,null);
			String appKey = WxgzHelper.getInstance().getAppkey();
			JSONObject json = new JSONObject();
			// A JSONException stops the filling early; the fields already put are still encrypted
			// and returned.
			try
			{
				if(appKey==null) { json.put("appKey", def_str); }
				else {json.put("appKey",appKey);}

				String nowSpeed=String.valueOf(checkReportData.speed);
				if(nowSpeed==null) { json.put("speed", def_str); }
				else {json.put("speed",nowSpeed);}

				SafeUtils.putBaseFields( json, checkReportData );
				SafeUtils.putAttackSteps(json,"attackStep",checkReportData.attackSteps);
			}catch ( JSONException ex){}

			String data = json.toString();
			data = data == null ? null : SafeUtils.encryptDesBase64( data );
			return data;

        }
        return null;
    }

    @Override
    public void onSuccess(String debugInfo) {
        if (!TextUtils.isEmpty(debugInfo)) {
            // Sends the encrypted text under report type 25.
            ReportManager.Holder.INSTANCE.sendReport( 25, debugInfo );
        } else {
            DebugLog.log( ReportManager.TAG, "request checkSpeed data is null");
        }
    }
}

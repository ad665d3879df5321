/*
 * Sends reports by POSTing the form fields type, argData and an optional authCode to the helper's
 * base path joined with the event's path from EVENT_PATHS. Asynchronous uploads go through post,
 * which parses the JSON answer and treats only code 0 as accepted. On acceptance it removes the
 * stored offline record, and it forwards each outcome to an optional listener. requestSync sends
 * the same form and returns the raw body.
 */
package com.lorvebex.sea;

import android.text.TextUtils;

import com.ixnetec.sdk.WxgzHelper;
import com.ixnetec.sdk.service.OnResponseListener;
import com.wangsu.muf.plugin.ModuleAnnotation;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.HashMap;
import java.util.Map;

/**
 * 上报：把加密后的数据 POST 到各事件的服务器路径，应答交给监听者
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ReportManager {
    public static final String TAG = "ReportManager";

    /** 事件 id → 服务器路径 */
    public static final Map<Integer, String> EVENT_PATHS = new HashMap<>();

    static {
        // The array holds flat id/path pairs that the loop reads two at a time. Its length must
        // stay even, or the loop reads past the end and class loading fails. Ids 18 and 21 share a
        // path, as do 51 and 52.
        String[] paths = {"10", "/publicLog/appStart", "11", "/publicLog/config", "16", "/publicLog/appCollapse",
                "18", "/publicLog/positionFraud", "19", "/publicLog/appVirus", "20", "/publicLog/appAttack",
                "21", "/publicLog/positionFraud", "22", "/publicLog/debugAttack", "23", "/publicLog/injectionAttack",
                "24", "/publicLog/userInfo", "25", "/publicLog/accelerate", "26", "/publicLog/hijackingAttack",
                "27", "/publicLog/information", "28", "/publicLog/bydApi", "30", "/publicLog/domainName",
                "31", "/publicLog/sensitivEspec", "33", "/publicLog/dangerUrl", "34", "/publicLog/methodTrace",
                "35", "/publicLog/monitorFile", "54", "/publicLog/root", "59", "/publicLog/faceRecognition",
                "61", "/publicLog/bluetoothCardReader", "62", "/publicLog/https", "65", "/publicLog/account",
                "99", "/publicLog/rom", "36", "/publicLog/libc", "37", "/publicLog/multiplexing",
                "38", "/publicLog/autograph", "39", "/publicLog/simulator", "40", "/publicLog/appfailure",
                "41", "/publicLog/rootcertificate", "42", "/publicLog/dns", "43", "/publicLog/phoneOsLow",
                "44", "/publicLog/maliciousProcess", "45", "/publicLog/maliceApp", "46", "/publicLog/wifiRisk",
                "51", "/publicLog/collect", "52", "/publicLog/collect", "47", "/publicLog/sdkApi"};
        for (int i = 0; i < paths.length; i += 2) {
            EVENT_PATHS.put(Integer.valueOf(paths[i]), paths[i + 1]);
        }
    }

    /** 该事件的服务器开关已打开，且设备 id 可用 */
    public static boolean isReportEnabled(int eventId, String deviceId) {
        // The device id is tested first; an event id without an entry passes null to checkEvent.
        return !TextUtils.isEmpty(deviceId) && WxgzHelper.checkEvent(EVENT_PATHS.get(eventId));
    }

    public static class Holder {
        public static final ReportManager INSTANCE = new ReportManager();
    }

    public void sendReport(int eventId, String data) {
        // Row id 0 means there is no offline record to delete, and no listener is told the
        // outcome.
        uploadWithListener(eventId, data, 0L, null);
    }

    /** 上报并应答监听者；服务器接受后删除离线记录 rowId（非 0 时） */
    public void uploadWithListener(int eventId, String data, long rowId, OnResponseListener<String> listener) {
        post(WxgzHelper.getInstance().getPath() + EVENT_PATHS.get(eventId), eventId, data, rowId, listener);
    }

    /** 崩溃上报到给定地址，不需要先 init */
    public void serverCrash(int eventId, String url, String data) {
        post(url, eventId, data, 0L, null);
    }

    /** 同步请求（在工作线程调用），返回服务器应答 */
    public String requestSync(int eventId, String data) throws Throwable {
        // Throws whatever the HTTP call throws and deletes no offline record; the answer's code is
        // not inspected.
        return x.http().postSync(params(WxgzHelper.getInstance().getPath() + EVENT_PATHS.get(eventId), eventId, data),
                String.class);
    }

    private RequestParams params(String url, int eventId, String data) {
        WxgzHelper helper = WxgzHelper.getInstance();
        RequestParams params = new RequestParams(url);
        params.addBodyParameter("type", String.valueOf(eventId));
        params.addBodyParameter("argData", data);
        // authCode is sent only when set. The TLS socket factory and hostname verifier override
        // the library defaults only when the helper provides them.
        if (!TextUtils.isEmpty(helper.getAuthCode())) {
            params.addBodyParameter("authCode", helper.getAuthCode());
        }
        if (helper.getSslSocketFactory() != null) {
            params.setSslSocketFactory(helper.getSslSocketFactory());
        }
        if (helper.getHostnameVerifier() != null) {
            params.setHostnameVerifier(helper.getHostnameVerifier());
        }
        return params;
    }

    private void post(String url, final int eventId, String data, final long rowId,
                      final OnResponseListener<String> listener) {
        // Null or empty data returns before any request, so a listener passed in gets no callback
        // at all, not even onFinished.
        if (TextUtils.isEmpty(data)) {
            DebugLog.log(TAG, "event " + eventId + " has no data");
            return;
        }
        x.http().post(params(url, eventId, data), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                JSONObject answer;
                try {
                    // A body that is not JSON becomes an empty object, whose missing code reads as
                    // -1. For example, a body of "ok" reaches onError(eventId, -1, "ok"), because
                    // msg is also absent.
                    answer = new JSONObject(result);
                } catch (Exception e) {
                    answer = new JSONObject();
                }
                int code = answer.optInt("code", -1);
                if (code != 0) {
                    if (listener != null) {
                        listener.onError(eventId, code, answer.optString("msg", result));
                    }
                    return;
                }
                // Deletion happens only after code 0. If it fails, the failure is logged and the
                // listener still gets onSuccess.
                if (rowId != 0L) {
                    try {
                        WxgzHelper.getDb().deleteById(CollectRecord.class, rowId);
                    } catch (Exception e) {
                        DebugLog.printError(e);
                    }
                }
                if (listener != null) {
                    listener.onSuccess(eventId, result);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                DebugLog.printError(ex);
                if (listener != null) {
                    // A null exception message turns into the text "null".
                    listener.onError(eventId, -1, String.valueOf(ex.getMessage()));
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
                if (listener != null) {
                    listener.onCancelled(eventId);
                }
            }

            @Override
            public void onFinished() {
                // xUtils calls this once the request ends, after success, error or cancellation.
                if (listener != null) {
                    listener.onFinished(eventId);
                }
            }
        });
    }
}

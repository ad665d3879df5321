/*
 * Receives intents from the WeChat app, lets the WeChat SDK route them to onReq or onResp, and
 * then closes itself. onCreate and onNewIntent both hand the current intent to the shared api
 * object, and the activity finishes at once if the SDK rejects the intent. A successful
 * login-authorization response is posted on the default EventBus as a plain string "WX_CODE:"
 * followed by the code, so subscribers must match and strip that prefix.
 */
package com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garveto.news.shangcai.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.wangsu.muf.plugin.ModuleAnnotation;

import org.greenrobot.eventbus.EventBus;

/** 微信回调入口基类：处理微信返回的请求/响应 */
@ModuleAnnotation("wechatcallbacklibrary")
public class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Created in onCreate with the app id from string resources; onNewIntent checks it for null
     * before use.
     */
    protected IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_app_id), false);
        // 不是微信发来的 Intent，直接关闭
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls return the new intent, not the
        // launch one.
        setIntent(intent);
        if (api == null || !api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not processed; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // 登录授权成功：通过 EventBus 发出 code
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // For example, a code of "abc" is posted as "WX_CODE:abc". Failed or non-auth
            // responses post nothing but still finish the activity.
            EventBus.getDefault().post("WX_CODE:" + ((SendAuth.Resp) resp).code);
        }
        finish();
    }
}

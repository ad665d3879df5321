package com.lorromex.aijiyuan;

import com.garveto.news.shangcai.R;
import com.ixnetec.sdk.WxgzSdk;
import com.veldazo.library.base.BaseApplication;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.Arrays;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@ModuleAnnotation("APP")
public class AjyApplication extends BaseApplication {
    private static ApiService api;

    @Override
    public void onCreate() {
        super.onCreate();
        // 安全 SDK：密钥取自设置，上报服务器地址在清单的 meta-data 中；先按上次保存的服务器配置工作
        WxgzSdk.setUseLocalData(true);
        // 病毒扫描（AVP 引擎，设置见 assets/avp_config.properties）
        WxgzSdk.setAcsEnable(true);
        WxgzSdk.initialize(this, getString(R.string.wxgz_app_key), getString(R.string.wxgz_app_secret));
        // SDK 已启用时，监听设置中列出的第三方 SDK 包对敏感 API 的调用
        WxgzSdk.addSdkListenerPackages(Arrays.asList(getResources().getStringArray(R.array.wxgz_listener_packages)));
        WxgzSdk.initSdkRiskyListener(this);
    }

    /**
     * 新闻接口，地址取自设置 api_base_url；每个请求带上登录令牌
     */
    public static synchronized ApiService getApi() {
        if (api == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .header("token", getInstance().getToken()).build()))
                    .build();
            api = new Retrofit.Builder()
                    .baseUrl(getInstance().getString(R.string.api_base_url))
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(ApiService.class);
        }
        return api;
    }
}

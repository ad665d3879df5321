package com.lorromex.aijiyuan;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garveto.news.shangcai.R;
import com.lorromex.aijiyuan._activity._login.LoginActivity;
import com.lorromex.aijiyuan._activity._news.NewsArticle;
import com.lorromex.aijiyuan._activity._news._fuse.HorizontalVideoAdapter;
import com.lorromex.aijiyuan._activity._podcast.PodcastFragment;
import com.veldazo.library.observer.BaseObserver;
import com.veldazo.library.net.response.BaseResponse;
import com.veldazo.library.net.transformer.Transformers;
import com.wangsu.muf.plugin.ModuleAnnotation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 启动页：新闻视频条和播客首页
 */
@ModuleAnnotation("APP")
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new PodcastFragment()).commit();
        }
        EventBus.getDefault().register(this);
        RecyclerView videoList = findViewById(R.id.rv_videos);
        AjyApplication.getApi().getNewsVideos(new LinkedHashMap<>())
                .compose(Transformers.defaultTransformer())
                .subscribe(new BaseObserver<BaseResponse<List<NewsArticle>>>(this) {
                    @Override
                    protected void onSuccess(BaseResponse<List<NewsArticle>> data) {
                        videoList.setAdapter(new HorizontalVideoAdapter(data.getData()));
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                    }
                });
    }

    /**
     * 登录过期（接口返回 401）时去登录
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String event) {
        if ("NEED_LOGIN".equals(event)) {
            LoginActivity.start(this);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}

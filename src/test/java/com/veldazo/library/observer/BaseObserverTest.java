package com.veldazo.library.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldazo.library.base.BaseApplication;
import com.veldazo.library.net.presenter.BasePresenter;
import com.veldazo.library.net.response.BaseResponse;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class BaseObserverTest {
    private final List<String> events = new ArrayList<>();
    private final List<String> results = new ArrayList<>();

    @Subscribe
    public void onEvent(String event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
        BaseApplication.getInstance().setToken("t1");
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    private BaseResponse<String> response(String json) {
        return new Gson().fromJson(json, new TypeToken<BaseResponse<String>>() { }.getType());
    }

    /** Subscribes a screen's observer to the source and returns it. */
    private Object run(Observable<BaseResponse<String>> source) {
        BaseObserver<BaseResponse<String>> observer = new BaseObserver<BaseResponse<String>>(BaseApplication.getInstance()) {
            @Override
            protected void onSuccess(BaseResponse<String> baseResponse) {
                results.add("ok:" + baseResponse.getData());
            }

            @Override
            protected void onFailure(int code, String msg) {
                results.add(code + ":" + msg);
            }
        };
        source.subscribe(observer);
        return observer;
    }

    @Test
    public void successWithAndWithoutPointsReachesOnSuccess() {
        run(Observable.just(response("{code:200,data:'a',point:{point:5}}"), response("{code:200,data:'b'}")));
        assertEquals(List.of("ok:a", "ok:b"), results);
        assertEquals("t1", BaseApplication.getInstance().getToken());
    }

    @Test
    public void unauthorizedClearsTheLoginAndAsksForIt() {
        run(Observable.just(response("{code:401,msg:'expired'}")));
        assertEquals(List.of("401:expired"), results);
        assertEquals(List.of("NEED_LOGIN"), events);
        assertEquals("", BaseApplication.getInstance().getToken());
    }

    @Test
    public void otherCodeFailsAndKeepsTheLogin() {
        run(Observable.just(response("{code:500,msg:'busy'}")));
        assertEquals(List.of("500:busy"), results);
        assertEquals(List.of(), events);
        assertEquals("t1", BaseApplication.getInstance().getToken());
    }

    @Test
    public void finishedRequestLetsItsObserverGo() throws Exception {
        WeakReference<Object> observer = new WeakReference<>(run(Observable.just(response("{code:200,data:'a'}"))));
        for (int i = 0; i < 20 && observer.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(observer.get());
    }

    @Test
    public void networkFailureBecomesACodeAndMessage() {
        run(Observable.error(new IOException("refused")));
        assertEquals(List.of(BasePresenter.CODE_NETWORK + ":网络连接失败"), results);
    }
}

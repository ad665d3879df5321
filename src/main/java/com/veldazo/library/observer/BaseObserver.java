/*
 * Base class for response observers. Subclasses implement onSuccess and onFailure, while this
 * class handles subscription bookkeeping and response codes. onSubscribe registers the disposable
 * with RxHelper and, when one was given, with the caller's CompositeDisposable. onComplete and
 * onError remove it from RxHelper again. onNext treats code 200 as success and every other code as
 * failure; code 401 also clears the stored session.
 */
package com.veldazo.library.observer;

import android.app.Dialog;
import android.content.Context;

import com.google.gson.Gson;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.veldazo.library.base.BaseApplication;
import com.veldazo.library.helper.InfoLog;
import com.veldazo.library.net.RxHelper;
import com.veldazo.library.net.presenter.BasePresenter;
import com.veldazo.library.net.response.BaseResponse;
import com.veldazo.library.util.DebugLog;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

@ModuleAnnotation("library")
public abstract class BaseObserver<T extends BaseResponse> extends BasePresenter<T> {
    protected abstract void onSuccess(T baseResponse);

    protected abstract void onFailure(int code, String msg);
    private CompositeDisposable disposables;
    private Disposable disposable;
    private Dialog dialog;

    public BaseObserver() {

    }

    public BaseObserver(Context context) {

    }

    public BaseObserver(CompositeDisposable disposables) {
        // An optional group that lets the caller dispose this subscription together with others.
        this.disposables = disposables;
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onComplete() {
        dismissDialog();
        RxHelper.removeDisposable(disposable);
    }

    @Override
    public void onSubscribe(Disposable d) {
        // Kept so that onComplete or onError can remove this same disposable from RxHelper.
        disposable = d;
        RxHelper.addDisposable(d);
        if (disposables != null) {
            disposables.add(d);
        }
    }

    @Override
    public void onError(int resultCode, String resultErro) {
        dismissDialog();
        RxHelper.removeDisposable(disposable);
        onFailure(resultCode, resultErro);
    }



    @Override
    public void onNext(T baseResponse) {
            DebugLog.log("doOnNext", new Gson().toJson(baseResponse));

            if (baseResponse.getCode() == 200) {
                onSuccess(baseResponse);
                // The point award, if present, is logged only after onSuccess has run.
                BaseResponse.Point point = baseResponse.getPoint();
                if (point != null) {
                    InfoLog.log("积分+"+point.getPoint());
                }
            } else {
                // A 401 posts "NEED_LOGIN" on the default EventBus and empties the token and user
                // id before onFailure runs.
                if (baseResponse.getCode() == 401) {
                    EventBus.getDefault().post("NEED_LOGIN");
                    BaseApplication.getInstance().setToken("");
                    BaseApplication.getInstance().setUserId("");
                }
                onFailure(baseResponse.getCode(), baseResponse.getMsg());
            }

    }


}

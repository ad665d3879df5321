/*
 * Requests the podcast index page with an empty parameter map, runs it through the shared default
 * transformer and forwards the outcome to the attached PodcastView.
 */
package com.lorromex.aijiyuan._activity._podcast;

import com.lorromex.aijiyuan.AjyApplication;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.veldazo.library.base.BasePresenter;
import com.veldazo.library.observer.BaseObserver;
import com.veldazo.library.net.response.BaseResponse;
import com.veldazo.library.net.transformer.Transformers;

import java.util.LinkedHashMap;

@ModuleAnnotation("APP")
public class PodcastPresenter extends BasePresenter<PodcastView> {

    public void loadPodcasts() {
        AjyApplication.getApi().getPodcastIndex(new LinkedHashMap<>())
                .compose(Transformers.defaultTransformer())
                .subscribe(new BaseObserver<BaseResponse<PodcastPageData>>(context) {
                    @Override
                    protected void onFailure(int errCode, String msg) {
                        // Shows the server message to the user first, then lets the view settle
                        // its list state through showError.
                        showMessage(msg);
                        view.showError(errCode, msg);
                    }

                    @Override
                    protected void onSuccess(BaseResponse<PodcastPageData> data) {
                        // Only the unwrapped payload reaches the view.
                        view.showData(data.getData());
                    }
                });
    }
}

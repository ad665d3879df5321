/*
 * Callbacks PodcastPresenter uses to hand the fragment either a loading error or the loaded
 * podcast page.
 */
package com.lorromex.aijiyuan._activity._podcast;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.veldazo.library.base.BaseView;

@ModuleAnnotation("APP")
interface PodcastView extends BaseView {

    void showError(int errCode, String msg);

    void showData(PodcastPageData data);
}

/*
 * Network side of the podcast comment replies: it loads one page of replies under a parent
 * comment, posts a reply and deletes a comment. Each call builds an ordered parameter map and
 * sends it through the application's API with the default transformer. Results reach the UI only
 * through the attached view, and the observers use the presenter's context. Posting and deleting
 * both hide the view's loading state whether they succeed or fail.
 */
package com.lorromex.aijiyuan._activity._podcast._comment;

import com.lorromex.aijiyuan.AjyApplication;
import com.lorromex.aijiyuan._activity._news._details.CommentBean;
import com.veldazo.library.observer.BaseObserver;
import com.veldazo.library.base.BasePresenter;
import com.veldazo.library.net.response.BaseResponse;
import com.veldazo.library.net.transformer.Transformers;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.LinkedHashMap;
import java.util.List;

@ModuleAnnotation("APP")
public class PodcastCommentPresenter extends BasePresenter<PodcastCommentView> {

    /**
     * pageIndex is passed through unchanged, so its base is whatever the server expects; the view
     * gets the raw list for that one page.
     */
    public void loadComments(int pageIndex, String parentCommentId, String newsId) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("pageIndex", pageIndex);
        params.put("commentId", parentCommentId);
        params.put("newsId", newsId);
        AjyApplication.getApi().getCommentReplies(params)
                .compose(Transformers.defaultTransformer())
                .subscribe(new BaseObserver<BaseResponse<List<CommentBean>>>(context) {
                    @Override
                    protected void onSuccess(BaseResponse<List<CommentBean>> data) {
                        // The page is handed over as returned; appending it or replacing the list
                        // with it is left to the view.
                        view.showComments(data.getData());
                    }

                    @Override
                    protected void onFailure(int errCode, String msg) {
                        // 列表加载失败走列表的出错处理
                        showMessage(msg);
                        view.showLoadError(errCode, msg);
                    }
                });
    }

    /**
     * Passing the parent comment id makes the new text a reply under it. On success the view is
     * told to refresh instead of being given the created comment, so the returned CommentBean is
     * not read.
     */
    public void postComment(String newsId, String parentCommentId, String content) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("newsId", newsId);
        params.put("commentId", parentCommentId);
        params.put("content", content);
        AjyApplication.getApi().postComment(params)
                .compose(Transformers.defaultTransformer())
                .subscribe(new BaseObserver<BaseResponse<CommentBean>>(context) {
                    @Override
                    protected void onSuccess(BaseResponse<CommentBean> data) {
                        view.hideLoading();
                        view.refresh();
                    }

                    @Override
                    protected void onFailure(int errCode, String msg) {
                        view.hideLoading();
                        view.showError(errCode, msg);
                    }
                });
    }

    /**
     * position is the adapter row captured at call time, and the view removes that index once the
     * server confirms. The list should therefore not be reordered while the request is in flight.
     */
    public void deleteComment(String commentId, int position) {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("commentId", commentId);
        AjyApplication.getApi().deleteComment(params)
                .compose(Transformers.defaultTransformer())
                .subscribe(new BaseObserver<BaseResponse<Object>>(context) {
                    @Override
                    protected void onSuccess(BaseResponse<Object> data) {
                        view.hideLoading();
                        view.removeComment(position);
                    }

                    @Override
                    protected void onFailure(int errCode, String msg) {
                        view.hideLoading();
                        view.showError(errCode, msg);
                    }
                });
    }
}

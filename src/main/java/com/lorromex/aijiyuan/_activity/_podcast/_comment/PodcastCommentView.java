/*
 * Callbacks the comment presenter uses to report errors, end a refresh, deliver a page of replies,
 * report a page-load failure and remove one reply by its data index.
 */
package com.lorromex.aijiyuan._activity._podcast._comment;

import com.lorromex.aijiyuan._activity._news._details.CommentBean;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.veldazo.library.base.BaseView;

import java.util.List;

@ModuleAnnotation("APP")
interface PodcastCommentView extends BaseView {

    void showError(int errCode, String msg);

    void finishRefresh();

    void showComments(List<CommentBean> commentList);

    void showLoadError(int errorCode, String msg);

    void removeComment(int position);
}

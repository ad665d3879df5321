/*
 * Binds each CommentBean to one row of a reply list, showing the user name, content, time and
 * avatar. It also registers the row's delete view with the adapter's child-click callback.
 */
package com.lorromex.aijiyuan._activity._news._comment;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garveto.news.shangcai.R;
import com.lorromex.aijiyuan._activity._news._details.CommentBean;
import com.veldazo.library.helper.ImageLoader;
import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 评论的回复列表
 */
@ModuleAnnotation("APP")
public class CommentChildAdapter extends BaseQuickAdapter<CommentBean, BaseViewHolder> {

    public CommentChildAdapter() {
        super(R.layout.item_comment_child);
    }

    @Override
    protected void convert(BaseViewHolder helper, CommentBean item) {
        helper.setText(R.id.tv_username, item.getUserName());
        helper.setText(R.id.tv_content, item.getContent());
        helper.setText(R.id.tv_time, item.getCreateTime());
        ImageLoader.loadAvatar(item.getHeadPath(), helper.getView(R.id.iv_avatar));
        // This only registers the view; the delete action itself belongs to whatever child click
        // listener is set on the adapter.
        helper.addOnClickListener(R.id.tv_delete);
    }
}

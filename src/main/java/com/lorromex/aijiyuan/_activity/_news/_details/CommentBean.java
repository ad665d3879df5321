/*
 * Serializable value object for one comment, holding its id, author name, avatar path, text and
 * creation time as strings; being Serializable lets it be put whole into an Intent or Bundle.
 */
package com.lorromex.aijiyuan._activity._news._details;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.Serializable;

/**
 * 评论
 */
@ModuleAnnotation("APP")
public class CommentBean implements Serializable {
    private String commentId;
    private String userName;
    private String headPath;
    private String content;
    private String createTime;

    public String getCommentId() {
        return commentId;
    }

    public String getUserName() {
        return userName;
    }

    public String getHeadPath() {
        return headPath;
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }
}

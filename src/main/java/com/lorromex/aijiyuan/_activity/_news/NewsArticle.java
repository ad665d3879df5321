package com.lorromex.aijiyuan._activity._news;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("APP")
public class NewsArticle {
    private String articleId;
    private String articleTitle;
    private String cover;

    public String getArticleId() {
        return articleId;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public String getCover() {
        return cover;
    }
}

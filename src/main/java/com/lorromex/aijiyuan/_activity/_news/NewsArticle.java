/*
 * Read-only holder of an article's title and cover value, filled in elsewhere and exposed through
 * two getters.
 */
package com.lorromex.aijiyuan._activity._news;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("APP")
public class NewsArticle {
    private String articleTitle;
    private String cover;

    public String getArticleTitle() {
        return articleTitle;
    }

    public String getCover() {
        return cover;
    }
}

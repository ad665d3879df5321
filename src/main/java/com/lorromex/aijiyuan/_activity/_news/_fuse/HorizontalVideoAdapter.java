/*
 * Binds a list of NewsArticle items to the item_news_horzontal_video row layout: each row shows
 * the article title, loads its cover image and logs the whole item in formatted form.
 */
package com.lorromex.aijiyuan._activity._news._fuse;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lorromex.aijiyuan._activity._news.NewsArticle;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.veldazo.library.helper.ImageLoader;
import com.veldazo.library.util.DebugLog;
import com.veldazo.library.net.util.ObjectFormatter;
import com.garveto.news.shangcai.R;

import java.util.List;

@ModuleAnnotation("APP")
public class HorizontalVideoAdapter extends BaseQuickAdapter<NewsArticle, BaseViewHolder> {

    public HorizontalVideoAdapter(List<NewsArticle> list) {
        super(R.layout.item_news_horzontal_video, list);
    }

    @Override
    protected void convert(BaseViewHolder helper, NewsArticle item) {
        // Runs on every bind, so scrolling back to a row logs its item again each time the row is
        // rebound.
        DebugLog.log("item", ObjectFormatter.format(item));
        helper.setText(R.id.tv_title, item.getArticleTitle());
        ImageLoader.loadImage(item.getCover(), helper.getView(R.id.iv_cover));
    }
}

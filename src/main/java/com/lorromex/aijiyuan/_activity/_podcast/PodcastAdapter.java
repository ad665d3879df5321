/*
 * Two-level podcast list: each outer row shows a podcast type's name and holds a nested
 * RecyclerView whose ProgramAdapter lists that type's programs with cover, name and description.
 */
package com.lorromex.aijiyuan._activity._podcast;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.veldazo.library.helper.ImageLoader;
import com.garveto.news.shangcai.R;

@ModuleAnnotation("APP")
public class PodcastAdapter extends BaseQuickAdapter<PodcastPageData.PodcastType, BaseViewHolder> {

    PodcastAdapter() {
        super(R.layout.item_podcast);
    }

    @Override
    protected void convert(BaseViewHolder helper, PodcastPageData.PodcastType item) {
        helper.setText(R.id.tv_title, item.getTypeName());

        RecyclerView recyclerView = helper.getView(R.id.recyclerView);
        // A fresh nested adapter is made on every bind, so a recycled row never keeps the program
        // list of the type it showed before.
        ProgramAdapter programAdapter = new ProgramAdapter();
        recyclerView.setAdapter(programAdapter);
        programAdapter.setNewData(item.getList());
        // Passes on the outer adapter's own click listener, so a tap on a program reaches the same
        // handler as a tap on a type row.
        programAdapter.setOnItemClickListener(getOnItemClickListener());
    }

    @ModuleAnnotation("APP")
    public class ProgramAdapter extends BaseQuickAdapter<PodcastPageData.PodcastType.PodcastProgram, BaseViewHolder> {

        public ProgramAdapter() {
            super(R.layout.item_podcast_child);
        }

        @Override
        protected void convert(BaseViewHolder helper, PodcastPageData.PodcastType.PodcastProgram item) {
            ImageLoader.loadImage(item.getPodcastCover(), helper.getView(R.id.iv_cover));
            helper.setText(R.id.tv_name, item.getPodcastName());
            helper.setText(R.id.tv_des, item.getPodcastDesc());
        }
    }
}

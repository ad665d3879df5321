/*
 * Feeds an endless-looking strip of broadcast avatars: the item count is reported as
 * Integer.MAX_VALUE and every position is folded onto the real data with a modulo, so the same
 * broadcasts repeat. The row at the selected position is drawn at 1.3 times size, and taps on an
 * avatar are reported as child clicks.
 */
package com.lorromex.aijiyuan._activity._podcast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.veldazo.library.helper.ImageLoader;
import com.garveto.news.shangcai.R;

@ModuleAnnotation("APP")
public class PodcastBrocastAdapter extends BaseQuickAdapter<PodcastPageData.PodcastBroadcast, BaseViewHolder> {

    /**
     * Raw adapter position of the enlarged avatar, not a data index; NO_POSITION means no avatar
     * is enlarged.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    public PodcastBrocastAdapter() {
        super(R.layout.item_podcast_broadcast);
    }

    @Override
    protected void convert(BaseViewHolder helper, PodcastPageData.PodcastBroadcast item) {
        ImageLoader.loadImage(item.getLogoUrl(), helper.getView(R.id.iv_avatar));
        if (helper.getLayoutPosition() == selectedPosition) {
            helper.getView(R.id.iv_avatar).setScaleX(1.3F);
            helper.getView(R.id.iv_avatar).setScaleY(1.3F);
        } else {
            helper.getView(R.id.iv_avatar).setScaleX(1.0F);
            helper.getView(R.id.iv_avatar).setScaleY(1.0F);
        }
        helper.addOnClickListener(R.id.iv_avatar);
    }

    @Nullable
    @Override
    public PodcastPageData.PodcastBroadcast getItem(int position) {
        // Folds a raw strip position onto the data list; with 3 broadcasts, position 7 gives 7 % 3
        // = 1.
        return super.getItem(position % getData().size());
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // Rebinds every visible row so the old selection shrinks back to 1.0 and the new one
        // grows.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position % getData().size());
    }

    @Override
    public int getItemCount() {
        return Integer.MAX_VALUE;
    }
}

/*
 * Shows the podcast page: the presenter loads broadcasts and podcast types, showData adds a
 * one-time header with a strip of broadcast avatars, a title and a play button, then lists the
 * types through PodcastAdapter. Tapping an avatar selects that broadcast and plays it at once,
 * while the play button plays the current selection only when nothing is playing. Type rows open
 * PodcastTypeActivity and nested program rows open PodcastProgramActivity; pull-to-refresh is on
 * and load-more is off.
 */
package com.lorromex.aijiyuan._activity._podcast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lorromex.aijiyuan._activity._podcast._program.PodcastProgramActivity;
import com.lorromex.aijiyuan._activity._podcast._type.PodcastTypeActivity;
import com.wangsu.apm.agent.impl.instrumentation.cub.WsActionMonitor;
import com.wangsu.muf.plugin.ModuleAnnotation;
import com.veldazo.library.base.BaseRefreshFragment;
import com.veldazo.library.utils.player.AudioPlayer;
import com.garveto.news.shangcai.R;

import java.util.List;

@ModuleAnnotation("APP")
public class PodcastFragment extends BaseRefreshFragment<PodcastPageData.PodcastType, PodcastPresenter> implements PodcastView, BaseQuickAdapter.OnItemClickListener,
        BaseQuickAdapter.OnItemChildClickListener {

    private PodcastAdapter podcastAdapter;
    private TextView titleView;
    ImageView playButton;
    private PodcastBrocastAdapter broadcastAdapter;
    private RecyclerView broadcastRecyclerView;
    /**
     * Raw position in the endless broadcast strip, not a data index; it is always read through
     * broadcastAdapter.getItem, which applies the modulo.
     */
    private int selectedBroadcast;

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    private View createHeaderView(List<PodcastPageData.PodcastBroadcast> broadcast) {
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.item_podcast_header, recyclerView, false);
        titleView = headerView.findViewById(R.id.tv_name);
        playButton = headerView.findViewById(R.id.iv_play);
        broadcastRecyclerView = headerView.findViewById(R.id.recyclerView);

        broadcastAdapter = new PodcastBrocastAdapter();
        // start in the middle of the endless list so it can scroll both ways
        final int middle = broadcastAdapter.getItemCount() / 2;
        // getItemCount is fixed at Integer.MAX_VALUE, so middle is 1073741823 whatever the data;
        // with 3 broadcasts getItem(middle) maps to index 0 because 1073741823 % 3 = 0.
        selectedBroadcast = middle;
        // The data has to be in place before getItem(middle) further down, since getItem takes the
        // position modulo the data size.
        broadcastAdapter.setNewData(broadcast);
        broadcastRecyclerView.setAdapter(broadcastAdapter);
        broadcastAdapter.setOnItemChildClickListener(this);
        broadcastRecyclerView.scrollToPosition(middle);
        // Only the title is set here; the adapter's selectedPosition stays NO_POSITION, so no
        // avatar is enlarged until one is tapped.
        titleView.setText(broadcastAdapter.getItem(middle).getPlayerTitle());
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WsActionMonitor.onClickEventEnter(this, "com.lorromex.aijiyuan._activity._podcast.PodcastFragment$1", v);
                // Does nothing while audio is already playing; otherwise it hands the button to
                // the player and plays the stored selection.
                if (!AudioPlayer.getInstance(getContext()).isPlaying()) {
                    AudioPlayer mediaHelper = AudioPlayer.getInstance(getContext());
                    PodcastPageData.PodcastBroadcast broadcast = broadcastAdapter.getItem(selectedBroadcast);
                    titleView.setText(broadcast.getPlayerTitle());
                    mediaHelper.setPlayButton(playButton);
                    mediaHelper.play(broadcast);
                }
                WsActionMonitor.onClickEventExit(this);
            }
        });
        return headerView;
    }

    private void setupRecyclerView() {
        //设置RecycleView
        podcastAdapter = new PodcastAdapter();
        recyclerView.setAdapter(podcastAdapter);
        podcastAdapter.setOnItemClickListener(this);
    }

    @Override
    public void initPresenter() {
        presenter = new PodcastPresenter();
    }

    @Override
    protected void loadData() {
        presenter.loadPodcasts();
    }

    @Override
    public void showError(int errCode, String msg) {
        handleLoadError(podcastAdapter, errCode, msg);
    }

    @Override
    public void showData(PodcastPageData data) {
        // The header is built once, on the first load that brings at least one broadcast; later
        // refreshes keep that header and its broadcasts.
        if (podcastAdapter.getHeaderLayoutCount() == 0 && data.getBroadcast().size() != 0) {
            podcastAdapter.addHeaderView(createHeaderView(data.getBroadcast()));
        }
        handleLoadSuccess(podcastAdapter, data.getPodcastList());
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        if (view.getId() == R.id.iv_avatar) {
            broadcastAdapter.setSelectedPosition(position);
            selectedBroadcast = position;
            // The same raw position drives the highlight, the stored selection and the scroll, and
            // getItem folds it onto the data.
            broadcastRecyclerView.smoothScrollToPosition(position);
            AudioPlayer mediaHelper = AudioPlayer.getInstance(getContext());
            PodcastPageData.PodcastBroadcast broadcast = broadcastAdapter.getItem(position);
            titleView.setText(broadcast.getPlayerTitle());
            mediaHelper.setPlayButton(playButton);
            mediaHelper.play(broadcast);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The outer adapter and every nested ProgramAdapter share this listener, so the adapter's
        // class decides whether a type or a program was tapped.
        if (adapter instanceof PodcastAdapter) {
            PodcastPageData.PodcastType data = ((PodcastAdapter) adapter).getItem(position);
            PodcastTypeActivity.start(getContext(), data.getTypeId(), data.getTypeName());
        } else if (adapter instanceof PodcastAdapter.ProgramAdapter) {
            PodcastPageData.PodcastType.PodcastProgram data = ((PodcastAdapter.ProgramAdapter) adapter).getItem(position);
            PodcastProgramActivity.start(getContext(), data.getPodcastId());
        }
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        initRefreshLayout(R.id.refreshLayout);
        // loadPodcasts takes no page argument, so loading is started only by refresh.
        setLoadMoreEnabled(false);
        setupRecyclerView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_podcast;
    }
}

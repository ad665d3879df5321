/*
 * Shows one podcast program and its comments. The program id arrives as an intent extra, and the
 * same one-entry parameter map goes to two independent requests. One request fills the title,
 * name, description and cover views. The other fills a comment list whose rows open the reply
 * screen for the tapped comment. Both requests start in onCreate and may finish in either order.
 */
package com.lorromex.aijiyuan._activity._podcast._program;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garveto.news.shangcai.R;
import com.lorromex.aijiyuan.AjyApplication;
import com.lorromex.aijiyuan._activity._news._comment.CommentChildAdapter;
import com.lorromex.aijiyuan._activity._news._details.CommentBean;
import com.lorromex.aijiyuan._activity._podcast.PodcastPageData.PodcastType.PodcastProgram;
import com.lorromex.aijiyuan._activity._podcast._comment.PodcastCommentChildActivity;
import com.veldazo.library.observer.BaseObserver;
import com.veldazo.library.helper.ImageLoader;
import com.veldazo.library.net.response.BaseResponse;
import com.veldazo.library.net.transformer.Transformers;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 一个播客节目
 */
@ModuleAnnotation("APP")
public class PodcastProgramActivity extends AppCompatActivity {
    /**
     * This key is also the request parameter name, so renaming it changes the field sent to the
     * server.
     */
    private static final String EXTRA_PODCAST_ID = "podcastId";

    public static void start(Context context, String podcastId) {
        context.startActivity(new Intent(context, PodcastProgramActivity.class)
                .putExtra(EXTRA_PODCAST_ID, podcastId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_podcast_program);
        // This is null if the screen was opened without start(), and the null is then sent as the
        // parameter value.
        String podcastId = getIntent().getStringExtra(EXTRA_PODCAST_ID);
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put(EXTRA_PODCAST_ID, podcastId);
        AjyApplication.getApi().getPodcastProgram(params)
                .compose(Transformers.defaultTransformer())
                .subscribe(new BaseObserver<BaseResponse<PodcastProgram>>(this) {
                    @Override
                    protected void onSuccess(BaseResponse<PodcastProgram> data) {
                        // The program name is shown twice, in tv_title and in tv_name.
                        PodcastProgram program = data.getData();
                        ((TextView) findViewById(R.id.tv_title)).setText(program.getPodcastName());
                        ((TextView) findViewById(R.id.tv_name)).setText(program.getPodcastName());
                        ((TextView) findViewById(R.id.tv_des)).setText(program.getPodcastDesc());
                        ImageLoader.loadImage(program.getPodcastCover(), findViewById(R.id.iv_cover));
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                        Toast.makeText(PodcastProgramActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });
        // Called right after the detail request is subscribed; it does not wait for that request
        // to finish.
        loadComments(podcastId, params);
    }

    /**
     * 节目的评论，点开看回复
     */
    private void loadComments(String podcastId, LinkedHashMap<String, Object> params) {
        // The news reply adapter is reused here, so each row also shows a delete view; no child
        // click listener is attached on this screen.
        CommentChildAdapter comments = new CommentChildAdapter();
        // The tapped CommentBean is passed whole to the reply screen together with the program id.
        comments.setOnItemClickListener((adapter, view, position) ->
                PodcastCommentChildActivity.start(this, podcastId, comments.getItem(position)));
        ((RecyclerView) findViewById(R.id.rv_comments)).setAdapter(comments);
        AjyApplication.getApi().getPodcastComments(params)
                .compose(Transformers.defaultTransformer())
                .subscribe(new BaseObserver<BaseResponse<List<CommentBean>>>(this) {
                    @Override
                    protected void onSuccess(BaseResponse<List<CommentBean>> data) {
                        // Replaces any existing rows with the returned list.
                        comments.setNewData(data.getData());
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                    }
                });
    }
}

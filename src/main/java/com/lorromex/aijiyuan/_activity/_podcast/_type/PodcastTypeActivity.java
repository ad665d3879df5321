/*
 * Lists the programs of one podcast category. The category name from the intent is shown as the
 * title at once. The category id is sent to the server, and the program list of the returned
 * category replaces the adapter's data. Tapping a row opens the program screen with that row's
 * program id.
 */
package com.lorromex.aijiyuan._activity._podcast._type;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.garveto.news.shangcai.R;
import com.lorromex.aijiyuan.AjyApplication;
import com.lorromex.aijiyuan._activity._podcast.PodcastPageData.PodcastType;
import com.lorromex.aijiyuan._activity._podcast.PodcastPageData.PodcastType.PodcastProgram;
import com.lorromex.aijiyuan._activity._podcast._program.PodcastProgramActivity;
import com.veldazo.library.observer.BaseObserver;
import com.veldazo.library.helper.ImageLoader;
import com.veldazo.library.net.response.BaseResponse;
import com.veldazo.library.net.transformer.Transformers;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.LinkedHashMap;

/**
 * 一个播客分类下的节目列表
 */
@ModuleAnnotation("APP")
public class PodcastTypeActivity extends AppCompatActivity {
    /**
     * The id key is also used as the request parameter name when the category is loaded.
     */
    private static final String EXTRA_TYPE_ID = "typeId";
    private static final String EXTRA_TYPE_NAME = "typeName";

    public static void start(Context context, String typeId, String typeName) {
        context.startActivity(new Intent(context, PodcastTypeActivity.class)
                .putExtra(EXTRA_TYPE_ID, typeId)
                .putExtra(EXTRA_TYPE_NAME, typeName));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_podcast_type);
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra(EXTRA_TYPE_NAME));
        // An anonymous adapter binds the cover, name and description of each program row. It is
        // created and attached before the request, so the results have a target as soon as they
        // arrive.
        BaseQuickAdapter<PodcastProgram, BaseViewHolder> adapter =
                new BaseQuickAdapter<PodcastProgram, BaseViewHolder>(R.layout.item_podcast_child) {
                    @Override
                    protected void convert(BaseViewHolder helper, PodcastProgram item) {
                        ImageLoader.loadImage(item.getPodcastCover(), helper.getView(R.id.iv_cover));
                        helper.setText(R.id.tv_name, item.getPodcastName());
                        helper.setText(R.id.tv_des, item.getPodcastDesc());
                    }
                };
        // getItem(position) reads the adapter's current data, so the id sent matches the row as it
        // is displayed.
        adapter.setOnItemClickListener((a, view, position) ->
                PodcastProgramActivity.start(this, adapter.getItem(position).getPodcastId()));
        ((RecyclerView) findViewById(R.id.recyclerView)).setAdapter(adapter);

        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        // If the extra is missing, null is sent as the parameter value.
        params.put(EXTRA_TYPE_ID, getIntent().getStringExtra(EXTRA_TYPE_ID));
        AjyApplication.getApi().getPodcastType(params)
                .compose(Transformers.defaultTransformer())
                .subscribe(new BaseObserver<BaseResponse<PodcastType>>(this) {
                    @Override
                    protected void onSuccess(BaseResponse<PodcastType> data) {
                        // getList() turns a missing program list into an empty one, so an empty
                        // category shows an empty list.
                        adapter.setNewData(data.getData().getList());
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                        // A failure only shows a toast; the list keeps whatever it held before.
                        Toast.makeText(PodcastTypeActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}

package com.lorromex.aijiyuan;

import com.lorromex.aijiyuan._activity._news.NewsArticle;
import com.lorromex.aijiyuan._activity._podcast.PodcastPageData;
import com.veldazo.library.net.response.BaseResponse;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

/**
 * 新闻服务器的接口
 */
@ModuleAnnotation("APP")
public interface ApiService {

    @GET("api/podcast/index")
    Observable<BaseResponse<PodcastPageData>> getPodcastIndex(@QueryMap Map<String, Object> params);

    @GET("api/podcast/type")
    Observable<BaseResponse<PodcastPageData.PodcastType>> getPodcastType(@QueryMap Map<String, Object> params);

    @GET("api/podcast/program")
    Observable<BaseResponse<PodcastPageData.PodcastType.PodcastProgram>> getPodcastProgram(
            @QueryMap Map<String, Object> params);

    @GET("api/news/videos")
    Observable<BaseResponse<List<NewsArticle>>> getNewsVideos(@QueryMap Map<String, Object> params);
}

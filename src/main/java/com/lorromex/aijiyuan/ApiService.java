package com.lorromex.aijiyuan;

import com.lorromex.aijiyuan._activity._login.LoginActivity;
import com.lorromex.aijiyuan._activity._news.NewsArticle;
import com.lorromex.aijiyuan._activity._news._details.CommentBean;
import com.lorromex.aijiyuan._activity._podcast.PodcastPageData;
import com.veldazo.library.net.response.BaseResponse;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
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

    @GET("api/podcast/comments")
    Observable<BaseResponse<List<CommentBean>>> getPodcastComments(@QueryMap Map<String, Object> params);

    @GET("api/comment/replies")
    Observable<BaseResponse<List<CommentBean>>> getCommentReplies(@QueryMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/comment/post")
    Observable<BaseResponse<CommentBean>> postComment(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/comment/delete")
    Observable<BaseResponse<Object>> deleteComment(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("api/login")
    Observable<BaseResponse<LoginActivity.LoginResult>> login(@FieldMap Map<String, Object> params);

    @GET("api/news/videos")
    Observable<BaseResponse<List<NewsArticle>>> getNewsVideos(@QueryMap Map<String, Object> params);
}

/*
 * Declares the HTTP endpoints as Retrofit methods, each path resolved against the base URL of the
 * Retrofit instance that builds the service. Each call returns an RxJava Observable of a
 * ResponseJe envelope, whose code, msg and data ResponseTransformer.handleResult later unwraps.
 * Most calls send a FormBody as the request body. getMsgCode, loginByPhone, createBroadcast and
 * getDelayStatus instead pass a string map, which Retrofit appends to the URL as query parameters.
 * Callers such as BroadcastNetWrapper obtain the implementation from HttpManager, build the body
 * from an IBaseRequestBean, and compose the result and threading transformers onto the returned
 * Observable.
 */
package com.pelvador.zhike.http;

import com.pelvador.zhike.data.BroadcastInfoResponse;
import com.pelvador.zhike.data.BroadcastStatisticInfoResponse;
import com.pelvador.zhike.data.CardListResponse;
import com.pelvador.zhike.data.MainListResponse;
import com.pelvador.zhike.data.ProListInfoResponse;
import com.pelvador.zhike.data.QuestionAnswerListDataBean;
import com.pelvador.zhike.data.QuestionDataResponse;
import com.pelvador.zhike.data.ResponseJe;
import com.pelvador.zhike.data.TagListResponse;
import com.pelvador.zhike.data.UserResponse;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * getDelayStatus is a POST yet takes a QueryMap, so its parameters travel in the URL rather than
 * the body. A null key or value in any QueryMap makes Retrofit fail the request with an
 * IllegalArgumentException. getQuestionStatus is the only path under api/initiator instead of
 * api/app. A FormBody goes out as application/x-www-form-urlencoded. The generic type inside each
 * Observable decides what data is parsed into: getQuestionList yields a List, getBroadcastStatus a
 * nested ActivityBean, and most write calls only a String.
 */
public interface IApiModel {


    //登录
    @POST("api/app/user/account-login")
    Observable<ResponseJe<UserResponse>> login(@Body FormBody body);
    //获取短信验证码
    @GET("api/app/user/send-code")
    Observable<ResponseJe<String>> getMsgCode(@QueryMap Map<String, String> map);

    //登录
    @GET("api/app/user/mobile-login")
    Observable<ResponseJe<UserResponse>> loginByPhone(@QueryMap Map<String, String> map);

    //创建直播
    @GET("api/app/activity/add")
    Observable<ResponseJe<String>> createBroadcast(@QueryMap Map<String, String> map);

    //直播列表
    @POST("api/app/activity/list")
    Observable<ResponseJe<MainListResponse>> getBroadcastList(@Body FormBody body);

    //直播信息
    @POST("api/app/activity/index")
    Observable<ResponseJe<BroadcastInfoResponse>> getBroadcastInfo(@Body FormBody body);

    // 直播详情
    @POST("api/app/activity/get-activity-detail")
    Observable<ResponseJe<BroadcastInfoResponse.ActivityBean>> getBroadcastStatus(@Body FormBody body);

    //登出
    @POST("api/app/user/signout")
    Observable<ResponseJe<String>> loginOut(@Body FormBody body);

    //扫码登陆
    @POST("api/app/activity/host-info")
    Observable<ResponseJe<BroadcastInfoResponse>> getBroadcastInfoFromScan(@Body FormBody body);

    //发送短信
    @POST("api/app/user/send-msg")
    Observable<ResponseJe<String>> sendMsg(@Body FormBody body);

    //开播
    @POST("api/app/live/start-live")
    Observable<ResponseJe<String>> startLive(@Body FormBody body);

    //结束直播
    @POST("api/app/activity/stop-live")
    Observable<ResponseJe<String>> endLive(@Body FormBody body);

    //直播数据
    @POST("api/app/activity/get-data")
    Observable<ResponseJe<BroadcastStatisticInfoResponse>> getBroadcastResult(@Body FormBody body);

    //查看直播权限
    @POST("api/app/live/get-live-permit")
    Observable<ResponseJe<String>> judgeBroadcast(@Body FormBody body);

    //查询当前问答信息
    @POST("api/app/live/question-list")
    Observable<ResponseJe<QuestionAnswerListDataBean>> getQuestionAnswerList(@Body FormBody body);

    //全员禁言
    @POST("api/app/user/gag-all")
    Observable<ResponseJe<String>> bannedAll(@Body FormBody body);

    //置顶商品
    @POST("api/app/tool/goods-top")
    Observable<ResponseJe<String>> goodTop(@Body FormBody body);

    //商品列表
    @POST("api/app/tool/goods-list")
    Observable<ResponseJe<ProListInfoResponse>> goodList(@Body FormBody body);

    // 推送商品   发布/卸载
    @POST("api/app/tool/goods-push")
    Observable<ResponseJe<String>> goodPush(@Body FormBody body);

    //商品已售
    @POST("api/app/tool/goods-added")
    Observable<ResponseJe<String>> goodsSold(@Body FormBody body);

    // 获取问卷列表
    @POST("api/app/tool/list-naire")
    Observable<ResponseJe<List<QuestionDataResponse>>> getQuestionList(@Body FormBody body);

    // 发布问卷
    @POST("api/app/tool/send-naire")
    Observable<ResponseJe<String>> sendQuestion(@Body FormBody body);

    //更改问卷发布状态
    @POST("api/app/tool/change")
    Observable<ResponseJe<String>> changeQuestion(@Body FormBody body);

    //更改答题状态
    @POST("api/app/tool/deal")
    Observable<ResponseJe<String>> dealQuestion(@Body FormBody body);

    // 卡片推荐列表
    @POST("api/app/tool/recommend-card-list")
    Observable<ResponseJe<CardListResponse>> cardList(@Body FormBody body);

    // 推送卡片
    @POST("api/app/tool/recommend-card-push")
    Observable<ResponseJe<String>> cardPush(@Body FormBody body);

    // 查询问答状态
    @POST("api/initiator/tool/get-question-status")
    Observable<ResponseJe<String>> getQuestionStatus(@Body FormBody body);

    // 上报
    @POST("api/app/tool/facility-info")
    Observable<ResponseJe<String>> report(@Body FormBody body);

    // 生成图文发布
    @POST("api/app/activity/text-image")
    Observable<ResponseJe<String>> loadImage(@Body FormBody body);

    // 获取延迟状态
    @POST("api/app/activity/get-delay-status")
    Observable<ResponseJe<String>> getDelayStatus(@QueryMap Map<String, String> params);

    // 获取标签列表
    @POST("api/app/tags/list")
    Observable<ResponseJe<TagListResponse>> loadTag(@Body FormBody requestBody);
}

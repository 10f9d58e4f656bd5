/*
 * Wraps each live-room tool endpoint in a ready-to-subscribe Observable, and each returned
 * Observable sends its request when subscribed. The request bean becomes a form body, and
 * handleResult unwraps the ResponseJe, so a non-200 code arrives as an ApiException in onError.
 * SchedulerProvider's applySchedulers then sets the thread choice. The service is fetched from
 * HttpManager on every call rather than through ApiFactory's cached instance. Network and parse
 * failures pass through here unmapped, as their original exceptions.
 */
package com.pelvador.zhike.module.broadcast.net;

import com.pelvador.zhike.data.CardListResponse;
import com.pelvador.zhike.data.ProListInfoResponse;
import com.pelvador.zhike.data.QuestionDataResponse;
import com.pelvador.zhike.http.HttpManager;
import com.pelvador.zhike.http.ResponseTransformer;
import com.pelvador.zhike.http.schedulers.SchedulerProvider;

import io.reactivex.Observable;

import java.util.List;

public class BroadcastNetWrapper {

    /**
     * For String endpoints, a 200 with no data still emits one item, the placeholder string from
     * handleResult. So the onNext call itself is the success signal, not its value.
     */
    public static Observable<String> bannedAll(BroadcastRequestBean bean) {
        return HttpManager.getInstance().getApiService()
                .bannedAll(bean.getRequestBody())
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers());
    }

    public static Observable<String> goodTop(BroadcastRequestBean bean) {
        return HttpManager.getInstance().getApiService()
                .goodTop(bean.getRequestBody())
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers());
    }

    /**
     * Paging values come from the bean; its (activity_id, page) constructor sends page_size 20.
     */
    public static Observable<ProListInfoResponse> goodList(BroadcastRequestBean bean) {
        return HttpManager.getInstance().getApiService()
                .goodList(bean.getRequestBody())
                .compose(ResponseTransformer.<ProListInfoResponse>handleResult())
                .compose(SchedulerProvider.getInstance().<ProListInfoResponse>applySchedulers());
    }

    /**
     * The server gets push from the bean's four-argument constructor, with goods_id naming the
     * item.
     */
    public static Observable<String> goodPush(BroadcastRequestBean bean) {
        return HttpManager.getInstance().getApiService()
                .goodPush(bean.getRequestBody())
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers());
    }

    /**
     * Named goodSold here but calls goodsSold, which posts to goods-added.
     */
    public static Observable<String> goodSold(BroadcastRequestBean bean) {
        return HttpManager.getInstance().getApiService()
                .goodsSold(bean.getRequestBody())
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers());
    }

    /**
     * The whole list arrives as a single onNext item, not one item per questionnaire.
     */
    public static Observable<List<QuestionDataResponse>> getQuestionList(BroadcastRequestBean bean) {
        return HttpManager.getInstance().getApiService()
                .getQuestionList(bean.getRequestBody())
                .compose(ResponseTransformer.<List<QuestionDataResponse>>handleResult())
                .compose(SchedulerProvider.getInstance().<List<QuestionDataResponse>>applySchedulers());
    }

    public static Observable<String> sendQuestion(BroadcastRequestBean bean) {
        return HttpManager.getInstance().getApiService()
                .sendQuestion(bean.getRequestBody())
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers());
    }

    public static Observable<String> changeQuestion(BroadcastRequestBean bean) {
        return HttpManager.getInstance().getApiService()
                .changeQuestion(bean.getRequestBody())
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers());
    }

    /**
     * dealQuestion and its neighbours share one bean type, so which ids reach the server depends
     * only on the constructor used to build that bean.
     */
    public static Observable<String> dealQuestion(BroadcastRequestBean bean) {
        return HttpManager.getInstance().getApiService()
                .dealQuestion(bean.getRequestBody())
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers());
    }

    public static Observable<CardListResponse> cardList(BroadcastRequestBean bean) {
        return HttpManager.getInstance().getApiService()
                .cardList(bean.getRequestBody())
                .compose(ResponseTransformer.<CardListResponse>handleResult())
                .compose(SchedulerProvider.getInstance().<CardListResponse>applySchedulers());
    }

    /**
     * cardPush sends the recommend_card_id set when the bean is built with TypeId.CARD.
     */
    public static Observable<String> cardPush(BroadcastRequestBean bean) {
        return HttpManager.getInstance().getApiService()
                .cardPush(bean.getRequestBody())
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers());
    }

}

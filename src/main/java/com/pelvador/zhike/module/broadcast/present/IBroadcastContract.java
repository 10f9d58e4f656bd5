/*
 * Pairs the broadcast screen's view callbacks with the requests BroadcastPresent implements; each
 * request method answers through one or more callbacks on the view.
 */
package com.pelvador.zhike.module.broadcast.present;

import com.pelvador.zhike.base.IHostBaseView;
import com.pelvador.zhike.data.BroadcastInfoResponse;
import com.pelvador.zhike.data.BroadcastStatisticInfoResponse;
import com.pelvador.zhike.data.QuestionAnswerListDataBean;

import java.util.Map;

public interface IBroadcastContract {
    interface IBroadcastView extends IHostBaseView<IBroadcastPresent> {
        void starBroadcastSuccess(String data);

        void starBroadcastFail(int errorCode, String msg);

        /**
         * Called after every end request; an empty msg means success, and a non-empty one carries
         * the error.
         */
        void overBroadcastSuccess(String msg);

        /**
         * response is null when loading failed or returned no activity. It can be non-null with a
         * non-empty msg when only the question-status step failed.
         */
        void getBroadcastInfoFinish(BroadcastInfoResponse response, String msg);

        void getBroadcastStatus(String status, String msg);

        void getQuestionAnswerListResult(boolean success, String msg, QuestionAnswerListDataBean all, QuestionAnswerListDataBean noReply);

        void getBroadcastResult(BroadcastStatisticInfoResponse response);
    }

    interface IBroadcastPresent {
        //开始直播
        void starBroadcast(Map<String, String> param);

        //结束直播
        void overBroadcast(Map<String, String> param);

        //获取直播详情
        void getBroadcastInfo(Map<String, String> param);

        //扫描获取直播详情
        void getBroadcastInfoFromScan(Map<String, String> param);

        //获取直播当前状态
        void getBroadcastStatus(Map<String, String> param);

        //获取问答内容
        void getQuestionAnswerList(String broadcastId);

        //获取直播结果
        void getBroadcastResult(Map<String, String> param);
    }
}

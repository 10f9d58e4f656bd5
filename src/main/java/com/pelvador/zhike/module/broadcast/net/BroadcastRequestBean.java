/*
 * Holds the parameters for live-room tool requests. Each constructor fills a different subset of
 * string fields, and the inherited reflection turns whichever are non-null into form entries named
 * after the fields.
 */
package com.pelvador.zhike.module.broadcast.net;

import com.pelvador.zhike.http.IBaseRequestBean;

public class BroadcastRequestBean extends IBaseRequestBean {

    public enum TypeId {
        GOOD,
        QUESTION,
        QUESTION_ANSWER,
        CARD
    }

    /**
     * Field names are sent verbatim as form keys, so renaming one changes the request the server
     * sees.
     */
    private String activity_id;

    private String goods_id;

    private String type;

    private String page;

    private String page_size;

    private String push;

    private String show;

    private String cancel;

    private String naire_id;

    private String recommend_card_id;

    private String question_id;

    public BroadcastRequestBean(String activity_id) {
        this.activity_id = activity_id;
    }

    /**
     * allow true sends cancel=N; false sends cancel=Y.
     */
    public BroadcastRequestBean(String activity_id, boolean allow) {
        this.activity_id = activity_id;
        if (allow) {
            this.cancel = "N";
        } else {
            this.cancel = "Y";
        }
    }

    /**
     * show true sends show=1; false sends show=2.
     */
    public BroadcastRequestBean(String activity_id, boolean show, boolean isCast) {
        this.activity_id = activity_id;
        if (show) {
            this.show = "1";
        } else {
            this.show = "2";
        }
    }

    /**
     * Only the id field for the given kind is set. For example, (a, QUESTION_ANSWER, q) sends
     * activity_id=a, question_id=q and type=3, while a null kind sends activity_id alone.
     */
    public BroadcastRequestBean(String activity_id, TypeId type, String id) {
        this.activity_id = activity_id;
        if (type == TypeId.CARD) {
            this.recommend_card_id = id;
        } else if (type == TypeId.GOOD) {
            this.goods_id = id;
        } else if (type == TypeId.QUESTION) {
            this.naire_id = id;
        } else if (type == TypeId.QUESTION_ANSWER) {
            question_id = id;
            this.type = "3";
        }
    }

    public BroadcastRequestBean(String activity_id, String type, String goodsId) {
        this.activity_id = activity_id;
        this.goods_id = goodsId;
        this.type = type;
    }

    /**
     * Unlike the three-string form, the second argument goes into push, not type.
     */
    public BroadcastRequestBean(String activity_id, String push, String goodsId, boolean flag) {
        this.activity_id = activity_id;
        this.goods_id = goodsId;
        this.push = push;
    }

    /**
     * Example: page 2 sends page=2 and page_size=20.
     */
    public BroadcastRequestBean(String activity_id, int page) {
        this.activity_id = activity_id;
        this.page = String.valueOf(page);
        this.page_size = "20";
    }
}

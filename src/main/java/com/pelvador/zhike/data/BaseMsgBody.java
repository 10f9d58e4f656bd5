/*
 * Holds the body of a tool message in public fields with a no-argument constructor, so a JSON
 * mapper can fill it: a type, the ids of a card, goods item or questionnaire, and a nested
 * DataBean for display text.
 */
package com.pelvador.zhike.data;

/**
 * Body of a MARKET_TOOL message (cards, goods, questionnaires). type is never null.
 */
public class BaseMsgBody {

    /**
     * Starts as "", so a body parsed without a type field still has a type value to compare.
     */
    public String type = "";

    public String recommend_card_id;

    public String goods_id;

    public String id;

    public DataBean data;

    public BaseMsgBody() {
    }

    public static class DataBean {

        public String pic;

        public String title;

        public String desc;

        public String naire_id;

        /**
         * Stays 0 when the server leaves it out.
         */
        public int question_num;

        public QuestionBean question;

        public DataBean() {
        }

        public static class QuestionBean {

            public String title;

            public QuestionBean() {
            }
        }
    }
}

package com.pelvador.zhike.data;

/**
 * Body of a question/answer or menu push message.
 */
public class QuestionAnswerPushData {

    public QuestionAnswerListDataBean.ListsBean question;

    public QuestionAnswerListDataBean.ListsBean question_field;

    public String deal_user;

    public String question_id;

    public int is_quality;

    public String answer_id;

    public String type;

    /**
     * 1 turns the tool on, 2 turns it off.
     */
    public int show;

    public QuestionAnswerPushData() {
    }
}

package com.pelvador.zhike.data;

import android.text.TextUtils;

import java.util.List;

/**
 * Questions of a room with their answers. show is "1" while the question tool is open.
 */
public class QuestionAnswerListDataBean {

    public List<ListsBean> lists;

    public String show;

    public QuestionAnswerListDataBean() {
    }

    /**
     * One question; two questions are equal when their ids are.
     */
    public static class ListsBean {

        public String id;

        public String nick_name;

        public String avatar;

        public ContentBean content = new ContentBean();

        public String created_at;

        /**
         * 1 for a high-quality question.
         */
        public int is_quality;

        public List<AnswersBean> answers;

        /**
         * "4" when it was answered during the live.
         */
        public String status;

        public String deal_user;

        public String webinar_id;

        public ListsBean() {
        }

        public ListsBean(String id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ListsBean)) {
                return false;
            }
            return id != null && TextUtils.equals(id, ((ListsBean) o).id);
        }

        @Override
        public int hashCode() {
            return id == null ? 0 : id.hashCode();
        }

        public static class ContentBean {

            public String txt;

            public ContentBean() {
            }
        }

        /**
         * One answer; two answers are equal when their ids are.
         */
        public static class AnswersBean {

            public String id;

            public String nick_name;

            public String avatar;

            public AnswerContentBean content = new AnswerContentBean();

            public String created_at;

            /**
             * "assistant" or "ASSISTANT" for an assistant, else the host.
             */
            public String role_name;

            /**
             * "1" for a public answer.
             */
            public String is_open;

            public AnswersBean() {
            }

            public AnswersBean(String id) {
                this.id = id;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }
                if (!(o instanceof AnswersBean)) {
                    return false;
                }
                return id != null && TextUtils.equals(id, ((AnswersBean) o).id);
            }

            @Override
            public int hashCode() {
                return id == null ? 0 : id.hashCode();
            }

            public static class AnswerContentBean {

                public String txt;

                public List<String> imgList;

                public AnswerContentBean() {
                }
            }
        }
    }
}

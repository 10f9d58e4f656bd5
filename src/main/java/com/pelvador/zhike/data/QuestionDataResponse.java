/*
 * A questionnaire entry whose equals and hashCode use naire_id only, so the id-only constructor
 * gives a key for finding, replacing or removing the matching entry in a list.
 */
package com.pelvador.zhike.data;

import android.text.TextUtils;

/**
 * One questionnaire; two are equal when their naire_id are.
 */
public class QuestionDataResponse {

    public String naire_id;

    public String title;

    /**
     * Both counts stay 0 when the server omits them.
     */
    public int question_num;

    public int answer_num;

    /**
     * "N" while not pushed.
     */
    public String publish;

    public QuestionDataResponse() {
    }

    public QuestionDataResponse(String naire_id) {
        this.naire_id = naire_id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QuestionDataResponse)) {
            return false;
        }
        // A null naire_id makes the object equal only itself.
        return naire_id != null && TextUtils.equals(naire_id, ((QuestionDataResponse) o).naire_id);
    }

    @Override
    public int hashCode() {
        return naire_id == null ? 0 : naire_id.hashCode();
    }
}

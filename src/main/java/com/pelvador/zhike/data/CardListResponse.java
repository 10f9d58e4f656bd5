/*
 * One page of recommendation cards, with list left null when the server sends none. ListBean
 * identity rests only on recommend_card_id, so list and set lookups find, replace or remove a card
 * using a key built from just its id.
 */
package com.pelvador.zhike.data;

import android.text.TextUtils;

import java.util.List;

/**
 * One page of recommendation cards.
 */
public class CardListResponse {

    public List<ListBean> list;

    public CardListResponse() {
    }

    /**
     * One card; two cards are equal when their recommend_card_id are.
     */
    public static class ListBean {

        public String recommend_card_id;

        public String pic;

        public String title;

        public String desc;

        public int view_num;

        public int visit_person_num;

        public int push_num;

        public ListBean() {
        }

        /**
         * Builds a lookup key: an instance holding only this id equals any full card with the same
         * id.
         */
        public ListBean(String recommend_card_id) {
            this.recommend_card_id = recommend_card_id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ListBean)) {
                return false;
            }
            // A card with a null id equals only itself, even when the other card's id is also
            // null.
            return recommend_card_id != null
                    && TextUtils.equals(recommend_card_id, ((ListBean) o).recommend_card_id);
        }

        @Override
        public int hashCode() {
            // A null id hashes to 0, which agrees with equals because such cards match only
            // themselves.
            return recommend_card_id == null ? 0 : recommend_card_id.hashCode();
        }
    }
}

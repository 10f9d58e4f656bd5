package com.pelvador.zhike.data;

import java.util.List;

/**
 * One page of the goods list.
 */
public class ProListInfoResponse {

    public List<ListBean> list;

    public ProListInfoResponse() {
    }

    /**
     * One item of goods.
     */
    public static class ListBean {

        public String goods_id;

        /**
         * JSON array text; element 0's "name" is the cover image.
         */
        public String image;

        public String title;

        public String brand_name;

        public String price;

        /**
         * "0.00" when there is no discount.
         */
        public String preferential;

        public String deposit;

        /**
         * "2" while a promotion runs.
         */
        public String promote_status;

        public String promote_name;

        public String promote_stock;

        public String promote_price;

        public String stock;

        /**
         * "Y" for free goods.
         */
        public String free;

        /**
         * "1" while it is being presented, "0" otherwise.
         */
        public String is_explain;

        /**
         * 1 when pinned.
         */
        public int top;

        /**
         * 1 when on sale.
         */
        public int added;

        public int sort;

        public ListBean() {
        }

        public ListBean(String goods_id) {
            this.goods_id = goods_id;
        }
    }
}

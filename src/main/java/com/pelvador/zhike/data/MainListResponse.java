package com.pelvador.zhike.data;

import java.util.List;

/**
 * One page of the broadcast list; page is 1-based.
 */
public class MainListResponse {

    public int total;

    public int page;

    public List<BroadcastInfoResponse.ActivityBean> list;

    public MainListResponse() {
    }
}

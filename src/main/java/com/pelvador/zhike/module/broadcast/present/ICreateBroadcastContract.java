/*
 * Pairs the create-broadcast view with its presenter's three requests; failures other than uploads
 * reach the view through showToast, not through these callbacks.
 */
package com.pelvador.zhike.module.broadcast.present;

import com.pelvador.zhike.base.IHostBaseView;

import java.util.Map;

public interface ICreateBroadcastContract {
    interface ICreateBroadcastView extends IHostBaseView<ICreateBroadcastPresent> {
        void createBroadcastFinish(String activity_id);

        void getDelayStatusFinish(String status);

        void uploadImageFinish(boolean success, String msg);
    }

    interface ICreateBroadcastPresent {
        void createBroadcast(Map<String, String> param);

        void getDelay();

        void uploadImage(Map<String, String> param);
    }
}

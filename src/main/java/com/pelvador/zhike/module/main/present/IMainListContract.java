/*
 * Links the main list screen to its presenter: the presenter loads the broadcast list, submits a
 * broadcast check and logs out, and reports each outcome through the matching view callback.
 */
package com.pelvador.zhike.module.main.present;

import com.pelvador.zhike.base.IHostBaseView;
import com.pelvador.zhike.data.MainListResponse;

import java.util.Map;

public interface IMainListContract {
    interface IMainListView extends IHostBaseView<IMainListPresent> {
        void getBroadcastListFinish(boolean success, MainListResponse data, String hint);

        void judgeBroadcast(String msg, int code);

        void loginOutFinish();
    }

    interface IMainListPresent {
        void getBroadcastList(Map<String, String> params);

        void judgeBroadcast(Map<String, String> params);

        void loginOut();
    }
}

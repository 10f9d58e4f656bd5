/*
 * Contract for scan lookups: the presenter takes a scanned parameter map and answers through
 * getBroadcastInfoFinish with a response or an error text.
 */
package com.pelvador.zhike.module.login.present;

import com.pelvador.zhike.base.IHostBaseView;
import com.pelvador.zhike.data.BroadcastInfoResponse;

import java.util.Map;

public interface IScanContract {

    interface IScanView extends IHostBaseView<IScanPresent> {

        void getBroadcastInfoFinish(BroadcastInfoResponse response, String error);
    }

    interface IScanPresent {

        void getBroadcastInfoFromScan(Map<String, String> map);

    }
}

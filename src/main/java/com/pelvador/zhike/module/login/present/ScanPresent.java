/*
 * Looks up broadcast information from scanned parameters and reports it to the scan view. The
 * request follows the same transform, scheduling and subscription steps as the login presenter.
 * The view always receives either a usable response with an empty error, or null with an error
 * text.
 */
package com.pelvador.zhike.module.login.present;

import com.pelvador.zhike.base.AppConstants;
import com.pelvador.zhike.base.HostBasePresent;
import com.pelvador.zhike.data.BroadcastInfoResponse;
import com.pelvador.zhike.http.ApiFactory;
import com.pelvador.zhike.http.ResponseTransformer;
import com.pelvador.zhike.http.exception.ApiException;
import com.pelvador.zhike.http.schedulers.SchedulerProvider;

import io.reactivex.functions.Consumer;

import java.util.Map;

public class ScanPresent extends HostBasePresent implements IScanContract.IScanPresent {

    private final String TAG = "ScanPresent";
    private IScanContract.IScanView scanView;

    public ScanPresent(IScanContract.IScanView scanView) {
        this.scanView = scanView;
    }

    @Override
    public void unSubscribe() {
        super.unSubscribe();
    }

    @Override
    public void getBroadcastInfoFromScan(Map<String, String> map) {
        // Adds a fixed support_function entry to the caller's own map before sending, so the
        // caller sees the change and an unmodifiable map would throw.
        map.put("support_function", "NO_DELAY");
        addSubscribe(ApiFactory.getApiSingleton().getBroadcastInfoFromScan(AppConstants.getRequestBody(map))
                .compose(ResponseTransformer.handleResult())
                .compose(SchedulerProvider.getInstance().applySchedulers())
                .subscribe(new Consumer<BroadcastInfoResponse>() {
                    @Override
                    public void accept(BroadcastInfoResponse broadcastInfoResponse) {

                        // A response without an activity is treated like no response at all and
                        // reported with a generic load-failure message.
                        if (broadcastInfoResponse != null && broadcastInfoResponse.getActivity() != null) {

                            scanView.getBroadcastInfoFinish(broadcastInfoResponse, "");
                        } else {
                            scanView.getBroadcastInfoFinish(null, "数据加载失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // An ApiException with code 800090 gets its own fixed message telling the
                        // user not to scan again while live; every other error goes through
                        // dealError.
                        if (throwable instanceof ApiException && ((ApiException) throwable).getCode() == 800090) {
                            scanView.getBroadcastInfoFinish(null, "正在直播中，请勿重复扫描");
                        } else {
                            scanView.getBroadcastInfoFinish(null, dealError(throwable, TAG));
                        }
                    }
                }));
    }
}

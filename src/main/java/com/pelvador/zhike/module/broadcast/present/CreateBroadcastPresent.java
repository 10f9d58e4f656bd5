/*
 * Backs a create-broadcast screen with three independent requests: creating the broadcast, reading
 * the delay setting and uploading an image. Each posts through ApiFactory with the shared
 * handleResult and scheduler chain, parses the returned string with fastjson, picks one key out of
 * it and hands that value to the ICreateBroadcastView. Missing data or a failed request becomes a
 * toast, except for uploads, which report both outcomes through uploadImageFinish.
 */
package com.pelvador.zhike.module.broadcast.present;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvador.zhike.base.AppConstants;
import com.pelvador.zhike.base.HostBasePresent;
import com.pelvador.zhike.http.ApiFactory;
import com.pelvador.zhike.http.ResponseTransformer;
import com.pelvador.zhike.http.schedulers.SchedulerProvider;

import io.reactivex.functions.Consumer;

import java.util.Map;

public class CreateBroadcastPresent extends HostBasePresent implements ICreateBroadcastContract.ICreateBroadcastPresent {
    private ICreateBroadcastContract.ICreateBroadcastView createBroadcastView;
    private final String TAG="CreateBroadcastPresent";
    public CreateBroadcastPresent(ICreateBroadcastContract.ICreateBroadcastView createBroadcastView) {
        this.createBroadcastView = createBroadcastView;
    }

    @Override
    public void unSubscribe() {
        super.unSubscribe();
    }

    @Override
    public void createBroadcast(Map<String, String> param) {
        // createBroadcast and getDelay build their bodies with AppConstants.getParam, while
        // uploadImage uses getRequestBody. getDelay sends getParam(null), so its request carries
        // no caller fields.
        addSubscribe(ApiFactory.getApiSingleton()
                .createBroadcast(AppConstants.getParam(param))
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String value) throws Exception {
                        // Only a present activity_id key counts as success. For example,
                        // {"activity_id":"42"} calls createBroadcastFinish("42"), while a null
                        // body or a body without the key shows the same load-failure toast.
                        if(value!=null){
                            // If parseObject throws on malformed text, RxJava passes the exception
                            // to the failure consumer below, so it ends in the dealError toast.
                            JSONObject json= JSON.parseObject(value);
                            if(!json.containsKey("activity_id")){
                                createBroadcastView.showToast("数据加载失败");
                                return;
                            }
                            String activity_id=json.getString("activity_id");
                            createBroadcastView.createBroadcastFinish(activity_id);
                        }else{
                            createBroadcastView.showToast("数据加载失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        createBroadcastView.showToast(dealError(e,TAG));
                    }
                }));
    }

    //获取延迟设置状态
    @Override
    public void getDelay() {
        addSubscribe(ApiFactory.getApiSingleton()
                .getDelayStatus(AppConstants.getParam(null))
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String value) throws Exception {
                        if(value!=null){
                            JSONObject json= JSON.parseObject(value);
                            // A body without status reports null to getDelayStatusFinish instead
                            // of a toast, so the view receives a null status; only a null body
                            // shows the toast.
                            if(json.containsKey("status")){
                                String status=json.getString("status");
                                createBroadcastView.getDelayStatusFinish(status);
                            }else{
                                createBroadcastView.getDelayStatusFinish(null);
                            }

                        }else{
                            createBroadcastView.showToast("数据加载失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        createBroadcastView.showToast(dealError(e,TAG));
                    }
                }));
    }

    @Override
    public void uploadImage(Map<String, String> param) {
        addSubscribe(ApiFactory.getApiSingleton()
                .loadImage(AppConstants.getRequestBody(param))
                .compose(ResponseTransformer.<String>handleResult())
                .compose(SchedulerProvider.getInstance().<String>applySchedulers())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String value) throws Exception {
                        // The msg argument carries the uploaded name on success and an error text
                        // on failure. For example, {"name":"a.jpg"} gives uploadImageFinish(true,
                        // "a.jpg"), and a missing name gives false with a fixed upload-failure
                        // text.
                        if(value!=null){
                            JSONObject json= JSON.parseObject(value);
                            if(!json.containsKey("name")){
                                createBroadcastView.uploadImageFinish(false,"图片上传失败");
                                return;
                            }
                            String name=json.getString("name");
                            createBroadcastView.uploadImageFinish(true,name);
                        }else{
                            createBroadcastView.uploadImageFinish(false,"图片上传失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        // Request failures also go to uploadImageFinish with false, never to a
                        // toast, so the view hears about every upload through one callback.
                        createBroadcastView.uploadImageFinish(false,dealError(e,TAG));
                    }
                }));
    }
}

/*
 * Loads the tag list for a tag-picking screen: loadTag posts the base presenter's default
 * parameters and hands a non-null response to ITagView.loadTagFinish; otherwise it reports through
 * showToast.
 */
package com.pelvador.zhike.module.broadcast.present;

import com.pelvador.zhike.base.AppConstants;
import com.pelvador.zhike.base.HostBasePresent;
import com.pelvador.zhike.data.TagListResponse;
import com.pelvador.zhike.http.ApiFactory;
import com.pelvador.zhike.http.ResponseTransformer;
import com.pelvador.zhike.http.schedulers.SchedulerProvider;

import io.reactivex.functions.Consumer;

public class ChooseTagPresent extends HostBasePresent implements IChooseTagContract.ITagPresent {
    private IChooseTagContract.ITagView tagView;
    private final String TAG = "ChooseTagPresent";

    public ChooseTagPresent(IChooseTagContract.ITagView tagView) {
        this.tagView = tagView;
    }

    @Override
    public void loadTag() {
        // loadTag takes no arguments; the only request fields are those returned by
        // getDefaultParam().
        addSubscribe(ApiFactory.getApiSingleton()
                .loadTag(AppConstants.getRequestBody(getDefaultParam()))
                .compose(ResponseTransformer.<TagListResponse>handleResult())
                .compose(SchedulerProvider.getInstance().<TagListResponse>applySchedulers())
                .subscribe(new Consumer<TagListResponse>() {
                    @Override
                    public void accept(TagListResponse response) throws Exception {
                        // A null response shows a fixed load-failure toast, and a failed request
                        // shows the dealError text; in neither case is loadTagFinish called.
                        if(response!=null){
                            tagView.loadTagFinish(response);
                        }else{
                            tagView.showToast("数据加载失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        tagView.showToast(dealError(throwable,TAG));
                    }
                }));
    }

    @Override
    public void unSubscribe() {
        super.unSubscribe();
    }
}

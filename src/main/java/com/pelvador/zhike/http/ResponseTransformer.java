/*
 * Unwraps the server envelope inside an Observable chain: handleResult flatMaps each ResponseJe
 * into either its data or an error, so downstream code sees only payloads.
 */
package com.pelvador.zhike.http;

import com.pelvador.zhike.data.ResponseJe;
import com.pelvador.zhike.http.exception.ApiException;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Function;

public class ResponseTransformer {

    public static <T> ObservableTransformer<ResponseJe<T>, T> handleResult() {
        return new ObservableTransformer<ResponseJe<T>, T>() {
            @Override
            public ObservableSource<T> apply(Observable<ResponseJe<T>> upstream) {
                return upstream.flatMap(new ResponseFunction<T>());
            }
        };
    }

    private static class ResponseFunction<T> implements Function<ResponseJe<T>, ObservableSource<T>> {

        @Override
        public ObservableSource<T> apply(ResponseJe<T> response) {
            int errorCode = response.getCode();
            String errorMessage = response.getMsg();
            // Example: code 200 with data emits that data once, while code 401 with msg m ends the
            // stream with ApiException(401, m, m).
            if (errorCode == 200) {
                // RxJava 2 rejects null in Observable.just, so a 200 with no data emits the
                // literal string "item is null" in place of T.
                if (response.getData() == null) {
                    return (ObservableSource<T>) Observable.just("item is null");
                }
                return Observable.just(response.getData());
            } else {
                /**
                 * 对返回码进行判断，如果不是200，则证明服务器端返回错误
                 */
                return Observable.error(new ApiException(errorCode, errorMessage, errorMessage));
            }
        }
    }
}

/*
 * Declares the RxJava schedulers for computation, I/O and UI work, and a transformer that applies
 * a thread choice to any Observable.
 */
package com.pelvador.zhike.http.schedulers;

import io.reactivex.ObservableTransformer;
import io.reactivex.Scheduler;
import io.reactivex.annotations.NonNull;

public interface BaseSchedulerProvider {

    @NonNull
    Scheduler computation();

    @NonNull
    Scheduler io();

    @NonNull
    Scheduler ui();

    @NonNull
    <T> ObservableTransformer<T, T> applySchedulers();

}

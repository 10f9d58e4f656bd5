/*
 * Keeps one lazily created HttpManager per process, with one OkHttpClient that has 15-second
 * connect, read and write limits. Each call on the IApiModel proxy is passed to currentService.
 * That method compares the address from AppConstants with the one last used and builds a new
 * Retrofit service only when they differ. The same client is reused across rebuilds. equals,
 * hashCode and toString are answered by the proxy itself, so they never build a service.
 */
package com.pelvador.zhike.http;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.pelvador.zhike.base.AppConstants;
import com.pelvador.zhike.base.BaseApplication;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Builds the Retrofit service for the app server (fastjson converter, RxJava 2 adapter).
 * getApiService returns a stable IApiModel that resolves the server address on every call, so a
 * changed address (system property zhike.server) is honoured even by callers that keep the
 * service, such as ApiFactory.
 */
public class HttpManager {

    private static final long TIMEOUT_SECONDS = 15;

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile HttpManager instance;

    private final OkHttpClient okHttpClient;

    private final IApiModel apiProxy;

    /**
     * The address that currentService was built for; null until the first API call.
     */
    private String currentBaseUrl;

    private IApiModel currentService;

    private HttpManager() {
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        apiProxy = (IApiModel) Proxy.newProxyInstance(IApiModel.class.getClassLoader(),
                new Class<?>[]{IApiModel.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Object methods are answered here without touching Retrofit. equals is
                        // identity, so a proxy matches only itself, and toString shows the last
                        // address used.
                        if (method.getDeclaringClass() == Object.class) {
                            switch (method.getName()) {
                                case "equals":
                                    return proxy == args[0];
                                case "hashCode":
                                    return System.identityHashCode(proxy);
                                default:
                                    return "IApiModel@" + currentBaseUrl;
                            }
                        }
                        try {
                            // The service is resolved on each call, so a changed address applies
                            // from the next request. The same Method works on the Retrofit service
                            // because both objects implement IApiModel.
                            return method.invoke(currentService(), args);
                        } catch (InvocationTargetException e) {
                            // Unwraps the reflection wrapper so callers see the service's own
                            // exception.
                            throw e.getCause();
                        }
                    }
                });
    }

    public static HttpManager getInstance() {
        // The second null check inside the lock stops two threads that both saw null from building
        // two managers.
        if (instance == null) {
            synchronized (HttpManager.class) {
                if (instance == null) {
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }

    public IApiModel getApiService() {
        return apiProxy;
    }

    /**
     * The Retrofit service for the current server address, rebuilt when the address changed.
     */
    private synchronized IApiModel currentService() {
        // getServerUrl must return a non-null address, or the equals below throws.
        String baseUrl = AppConstants.getServerUrl(BaseApplication.context);
        // For example, with a service cached for address A, a call made after the address changes
        // to B builds a Retrofit service for B, and later calls that still see B reuse it.
        if (currentService == null || !baseUrl.equals(currentBaseUrl)) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(okHttpClient)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(Retrofit2ConverterFactory.create())
                    .build();
            // The service and its address are set together under this method's lock, so any later
            // call that takes the lock sees a matching pair.
            currentService = retrofit.create(IApiModel.class);
            currentBaseUrl = baseUrl;
        }
        return currentService;
    }
}

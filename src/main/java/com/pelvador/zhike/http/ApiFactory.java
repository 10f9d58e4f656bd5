/*
 * Lazily fetches the API service from HttpManager on the first call and returns that same instance
 * afterwards, with the null check and assignment both done under monitor.
 */
package com.pelvador.zhike.http;

public class ApiFactory {

    protected static final Object monitor = new Object();
    static IApiModel apiSingleton = null;

    public static IApiModel getApiSingleton() {
        synchronized (monitor) {
            if (apiSingleton == null) {
                apiSingleton = HttpManager.getInstance().getApiService();
            }
            return apiSingleton;
        }
    }
}

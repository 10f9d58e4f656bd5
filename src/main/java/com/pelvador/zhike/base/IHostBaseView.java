package com.pelvador.zhike.base;

/**
 * Base contract of every screen driven by a presenter. Presenters report plain messages through
 * showToast; the type parameter names the presenter contract the view pairs with.
 */
public interface IHostBaseView<P> {

    void showToast(String msg);
}

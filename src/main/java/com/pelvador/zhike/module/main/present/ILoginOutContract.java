/*
 * Pairs a logout view, which is told when logout finishes, with a presenter that starts it.
 */
package com.pelvador.zhike.module.main.present;

import com.pelvador.zhike.base.IHostBaseView;

public interface ILoginOutContract {
    interface ILoginOutView extends IHostBaseView<ILoginOutPresent> {
        void userLoginOutFinish();

    }

    interface ILoginOutPresent {
        void userOutLogin();
    }
}

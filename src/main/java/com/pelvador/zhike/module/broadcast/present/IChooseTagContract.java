/*
 * Pairs the tag-picking view, which receives the loaded tag list, with its presenter's single
 * loadTag request.
 */
package com.pelvador.zhike.module.broadcast.present;

import com.pelvador.zhike.base.IHostBaseView;
import com.pelvador.zhike.data.TagListResponse;

public interface IChooseTagContract {
    interface ITagView extends IHostBaseView<ITagPresent> {
        void loadTagFinish(TagListResponse response);
    }

    interface ITagPresent {
        void loadTag();
    }
}

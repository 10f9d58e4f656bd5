/*
 * Lets login widgets report whether the enter button should be enabled; SimpleWidgetAction ignores
 * every event.
 */
package com.pelvador.zhike.module.login.widget;

public interface IWidgetAction {
    String action_enter_enable = "action_enter_enable";
    String action_enter_unable = "action_enter_unable";

    void onEvent(String action, Object event);

    class SimpleWidgetAction implements IWidgetAction {

        @Override
        public void onEvent(String action, Object event) {

        }
    }
}

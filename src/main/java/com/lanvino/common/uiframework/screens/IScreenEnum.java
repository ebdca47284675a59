package com.lanvino.common.uiframework.screens;

/**
 * Names a screen the app can go to.
 */
public interface IScreenEnum {

    /**
     * The screen's class, or null when the screen belongs to a part of the app this build does
     * not hold.
     */
    Class<? extends AbstractScreen<?>> getScreenClass();
}

package com.lanvino.common.controller.im;

/**
 * Observers of the IM controller.
 */
public interface IImCtrlObserver {
}

package com.lanvino.common.controller.im;

import com.lanvino.common.controller.im.refactoring.IChatApi;
import com.lanvino.common.controller.im.refactoring.ImData;

import java.util.concurrent.ScheduledExecutorService;

/**
 * The IM controller's actions: the shared ChatApi, the current owner's ImData, and the one thread
 * that IM work runs on.
 */
public interface IImCtrlEvents {
    IChatApi getChatApi();

    ImData getImData();

    /**
     * Work posted here runs in the order it was submitted, since there is only one thread.
     */
    ScheduledExecutorService getImExecutorService();
}

/*
 * Hosts the instant-messaging controller, which ties the shared chat and message-store singletons
 * to the controller lifecycle. onStartCtrl loads Settings, onReadyCtrl subscribes to settings and
 * creates the ChatApi singleton, onStackManagerInitialized hands the SIP stack to that same
 * singleton, and onDestroyCtrl destroys both ChatApi and ImData. ChatApi and ImData are reached
 * through their getInstance calls, with the context, the settings and, for ChatApi, the executor
 * held here. The controller returns itself as its own events interface.
 */
package com.lanvino.common.controller.im;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.im.refactoring.ChatApi;
import com.lanvino.common.controller.im.refactoring.IChatApi;
import com.lanvino.common.controller.im.refactoring.ImData;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.jetbrains.annotations.NotNull;

public class ImController extends RCtrlBase<IImCtrlObserver, IImCtrlEvents> implements IImCtrlEvents, ISettingsObserver {
    private static final String LOG_TAG = "ImController";
    private static final String LOG_DEBUG = "DEBUG1 ";
    public static final int MAX_GROUP_CHAT_PARTICIPANTS = 10;
    private Settings mSettings;
    /**
     * One single-thread scheduled executor per controller. It is handed to ChatApi.getInstance and
     * exposed through getImExecutorService, so tasks queued on it run one at a time.
     */
    ScheduledExecutorService mImExecutorService = Executors.newSingleThreadScheduledExecutor();

    public ImController(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onStartCtrl(IController aParentCtrl) {
        super.onStartCtrl(aParentCtrl);
        // mSettings stays null until this runs, so getChatApi, getImData and onOwnerChanged need
        // the controller to be started first; getImData would fail on getOwner before that.
        mSettings = Settings.get(getContext());
    }

    @Override
    public void onReadyCtrl() {
        super.onReadyCtrl();
        mSettings.attachWeakObserver(this, EnumSet.noneOf(ESetting.class), true);
        // Called only to create the ChatApi singleton as soon as the controller is ready; the
        // returned instance is dropped.
        getChatApi();
    }

    @Override
    public void onStackManagerInitialized(@NonNull SipStackManager manager) {
        super.onStackManagerInitialized(manager);
        ChatApi.getInstance(getContext(), Settings.get(getContext()), mImExecutorService).setStackManager(manager);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mSettings.detachObserver(this);
    }

    @Override
    public void onDestroyCtrl() {
        super.onDestroyCtrl();
        Log.d(LOG_TAG, "shutdown()");
        ChatApi.destroyInstance();
        ImData.destroyInstance();
    }

    @Override
    public void onSettingsChanged(Set<ESetting> aChangedSettings) {
    }

    @Override
    public void switchStorage(boolean reloadData) {
        super.switchStorage(reloadData);
    }

    @Override
    public IChatApi getChatApi() {
        return ChatApi.getInstance(getContext(), mSettings, mImExecutorService);
    }

    @Override
    public ImData getImData() {
        return ImData.getInstance(getContext(), mSettings.getOwner(), mSettings);
    }

    @Override
    public void onOwnerChanged() {
        // Fetches ImData for the current owner in settings only for the effect of that call; the
        // returned instance is discarded.
        ImData.getInstance(getContext(), mSettings.getOwner(),mSettings);

    }


    @NotNull
    @Override
    public ScheduledExecutorService getImExecutorService() {
        return mImExecutorService;
    }

    @Override
    public IImCtrlEvents getEvents() {
        return this;
    }
}

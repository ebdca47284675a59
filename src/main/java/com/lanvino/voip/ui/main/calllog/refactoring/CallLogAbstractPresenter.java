/*
 * Keeps the call log's rows for a list and answers each row's recording actions. onSubscribe opens
 * the log stream, and each emitted list goes through buildGroupedList, which a subclass implements
 * with buildGroup and buildContent. The result replaces mGroupedList before DATA_SET_CHANGED
 * fires. Row reads take the list's lock, so they see the old rows or the new ones, never a mix.
 * Play, share and a confirmed delete resolve their position through getContentItemAt, so they do
 * nothing for a group row or an out-of-range position.
 */
package com.lanvino.voip.ui.main.calllog.refactoring;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.lanvino.common.controller.calllog.CallLogApi;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.ContactsApi;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.SipAddressUtils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

/**
 * The call log as rows for a list: the entities are grouped by the concrete presenter, and each
 * group carries its calls and what is known of the contact with its number. The rows are rebuilt
 * off the main thread whenever the log changes while a screen is subscribed, and swapped in on
 * the main thread.
 */
public abstract class CallLogAbstractPresenter extends AbstractPresenter implements ISimpleDataProvider<CallLogItemModel> {

    private static final String TAG = "CallLogAbstractPresenter";

    public enum Events implements IPresenterEventTypeEnum {
        /** the rows were rebuilt */
        DATA_SET_CHANGED,
        /** the row at the position (Integer) changed */
        DATA_SET_UPDATED,
        SHOW_MESSAGE_LONG,
        /**
         * The data is the row position, which comes back in onDeleteCallRecordConfirmed.
         */
        SHOW_DELETE_CALL_RECORD_CONFIRMATION,
        /**
         * The data is a file Uri of the recording.
         */
        SHOW_PLAY_RECORD_VIEW,
        /**
         * The data is a kotlin Pair of the recording's Uri and the record info from getRecordInfo.
         */
        SHOW_SHARE_RECORD_VIEW;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }

    /**
     * Both are read once, in field initialisers that run after the superclass constructor, so
     * mControllers must already be set by then.
     */
    protected final CallLogApi mCallLogApi = mControllers.callLog.getApi();
    protected final ContactsApi mContactsApi = mControllers.contacts.getContactsApi();
    /** the rows shown; guarded by itself */
    protected final List<CallLogItemModel> mGroupedList = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mInTabletMode;
    private Disposable mCallLogDisposable;

    public abstract String getTitle();

    /**
     * The screen is shown again with these arguments.
     */
    public void onScreenNewConfig(Bundle bundle) {
    }

    protected abstract List<CallLogItemModel> buildGroupedList(List<CallLogEntity> newEntityList);

    public boolean isInTabletMode() {
        return mInTabletMode;
    }

    public void setInTabletMode(boolean inTabletMode) {
        mInTabletMode = inTabletMode;
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        // Each emission is a whole entity list and rebuilds every row. An error is only logged,
        // and per the Rx contract the stream then ends, so the rows stay as they were until the
        // next subscribe.
        mCallLogDisposable = mCallLogApi.getAll().subscribe(this::onCallLogDataChanged, e -> Log.e(TAG, "call log", e));
    }

    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        // The null check covers an unsubscribe with no earlier subscribe.
        if (mCallLogDisposable != null) {
            mCallLogDisposable.dispose();
        }
    }

    /**
     * Builds the rows on the calling thread, then shows them.
     */
    protected void onCallLogDataChanged(List<CallLogEntity> entities) {
        // The grouping and any blocking lookups it makes run on the caller's thread; only the swap
        // goes to the main thread.
        List<CallLogItemModel> rows = buildGroupedList(entities);
        mMainHandler.post(() -> {
            // Clear and addAll happen under one lock, so getItemAt and getItemsCount never see a
            // half-filled list.
            synchronized (mGroupedList) {
                mGroupedList.clear();
                mGroupedList.addAll(rows);
            }
            firePresenterEvent(Events.DATA_SET_CHANGED);
        });
    }

    /**
     * A group holding the entity as its first call, with the contact that has its number, if any.
     */
    protected CallLogGroupItem buildGroup(CallLogEntity entity) {
        // The group's id is the entity's id as text. The two empty lists receive this call and its
        // call type just below, in matching order.
        CallLogGroupItem group = new CallLogGroupItem(String.valueOf(entity.getId()), entity.getNumber(), "",
                entity.getNumber(), entity.getDate(), "", null, null, false, true, new ArrayList<>(), new ArrayList<>(),
                entity.getAccountId(), entity.getDomain(), entity.getFromDomain(), entity.getCollabUrl(), entity.getExternalId());
        group.getItems().add(buildContent(entity));
        group.getCallTypes().add(entity.getCallType());
        // This blocks the calling thread until the lookup ends. onErrorComplete turns a failed
        // lookup into no contact, so both failure and no match take the null path.
        Contact contact = CallLogItemExtensionsKt.getAssociatedContact(group).onErrorComplete().blockingGet();
        if (contact != null) {
            group.setContactId(contact.getId());
            group.setContactPhoto(contact.getPhoto());
            // Each matching number overwrites the type label, so if several of the contact's
            // numbers match, the last one's label is kept.
            for (PhoneNumber phone : contact.getAllPhoneNumbers()) {
                if (SipAddressUtils.compare(phone.getNumber(), entity.getNumber())) {
                    group.setNumberType(ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(),
                            phone.getSubType(), phone.getSubtypeLabel()).toString());
                }
            }
        }
        CallLogItemExtensionsKt.updateDisplayName(group, contact != null ? contact.getDisplayName() : null);
        return group;
    }

    protected CallLogContentItem buildContent(CallLogEntity entity) {
        // isEmpty is called on the record file name, so it must not be null. An empty name skips
        // the file check; otherwise recordExists is true only if the file is still on disk.
        return new CallLogContentItem(String.valueOf(entity.getId()), entity.getCallType(), entity.getDate(),
                entity.getDuration(), entity.getFromDisplay(), entity.getForwardTo(), entity.getRecordFileName(),
                !entity.getRecordFileName().isEmpty() && RecordingUtils.getFile(getContext(), entity.getRecordFileName()).exists(),
                entity.getCollabUrl(), entity.getExternalId());
    }

    public void onDeleteRecordButtonClicked(int position) {
        firePresenterEvent(Events.SHOW_DELETE_CALL_RECORD_CONFIRMATION, position);
    }

    /**
     * Deletes the recording of the call at that position, then shows the rows without it.
     */
    public void onDeleteCallRecordConfirmed(int position) {
        // The item is resolved before offloading, against the rows shown when the delete was
        // confirmed.
        CallLogContentItem item = getContentItemAt(position);
        if (item != null) {
            // Deleting the file changes no entity, so the rows are rebuilt here from one fresh
            // read of the log. blockingFirst blocks this worker, not the main thread. If the
            // delete succeeded, the row returns with recordExists false.
            offloadLightWork(() -> {
                RecordingUtils.deleteFile(getContext(), item.getRecordFileName());
                onCallLogDataChanged(mCallLogApi.getAll().blockingFirst());
            });
        }
    }

    public void onPlayRecordButtonClicked(int position) {
        CallLogContentItem item = getContentItemAt(position);
        if (item != null) {
            firePresenterEvent(Events.SHOW_PLAY_RECORD_VIEW, recordUri(item));
        }
    }

    public void onShareRecordButtonClicked(int position) {
        CallLogContentItem item = getContentItemAt(position);
        if (item != null) {
            firePresenterEvent(Events.SHOW_SHARE_RECORD_VIEW,
                    new kotlin.Pair<>(recordUri(item), CallLogItemExtensionsKt.getRecordInfo(item, getContext())));
        }
    }

    private Uri recordUri(CallLogContentItem item) {
        return Uri.fromFile(RecordingUtils.getFile(getContext(), item.getRecordFileName()));
    }

    /**
     * Null for a group row as well as for an out-of-range position.
     */
    private CallLogContentItem getContentItemAt(int position) {
        CallLogItemModel item = getItemAt(position);
        return item instanceof CallLogContentItem ? (CallLogContentItem) item : null;
    }

    @Override
    public int getItemsCount() {
        synchronized (mGroupedList) {
            return mGroupedList.size();
        }
    }

    /**
     * @return the row, or null for a position outside the list
     */
    @Override
    public CallLogItemModel getItemAt(int position) {
        synchronized (mGroupedList) {
            // The range check sits inside the lock because the list can be swapped between a
            // caller's size check and its get.
            return position >= 0 && position < mGroupedList.size() ? mGroupedList.get(position) : null;
        }
    }

    @Override
    public void clean() {
        synchronized (mGroupedList) {
            mGroupedList.clear();
        }
    }
}

/*
 * Presenter for a call-log details screen that shows one group of adjacent entries sharing a
 * number. onCreate feeds the whole call log into a BehaviorSubject, and onScreenStart reads the
 * selected entry id from the bundle and subscribes to that subject on the io scheduler. Each
 * emitted list fires GO_UP when the selected entry is gone, then goes to onCallLogDataChanged.
 * buildGroupedList turns a list into one expanded group header followed by its rows.
 */
package com.lanvino.voip.ui.main.calllog.refactoring

import android.os.Bundle

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.voip.R

import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import timber.log.Timber

class CallLogDetailsPresenter : CallLogAbstractPresenter() {

    companion object {
        private const val TAG = "CallLogDetailsPresenter"
        const val KEY_CALL_LOG_DETAILS_GROUP_ID = "KEY_CALL_LOG_DETAILS_GROUP_ID"
    }

    /**
     * Keeps the latest log list, so a subscription made later in onScreenStart receives the
     * current data at once.
     */
    private val mBehaviorSubject = BehaviorSubject.create<List<CallLogEntity>>()

    private var mGetAllDisposable: Disposable? = null
    private var mCallLogDataChangedDisposable: Disposable? = null
    private var mGroupEntityId: Long? = null

    override fun onCreate() {
        super.onCreate()

        mGetAllDisposable = mCallLogApi.all
                .subscribe(
                        { list -> mBehaviorSubject.onNext(list) },
                        { error -> mBehaviorSubject.onError(error) },
                        { mBehaviorSubject.onComplete() }
                )
    }

    override fun onDestroy() {
        super.onDestroy()
        mGetAllDisposable?.dispose()
    }

    /**
     * Only the screen subscription ends here; the log feed stays alive until onDestroy.
     */
    override fun onUnsubscribe() {
        super.onUnsubscribe()
        mCallLogDataChangedDisposable?.dispose()
    }

    fun onScreenStart(bundle: Bundle?) {
        // A bundle value wins; with no bundle the previous id is kept, and with neither the id
        // becomes -1.
        mGroupEntityId = bundle?.getLong(KEY_CALL_LOG_DETAILS_GROUP_ID, mGroupEntityId ?: -1L) ?: mGroupEntityId

        // Dropping the old subscription first keeps a restart or config change from leaving two
        // active.
        mCallLogDataChangedDisposable?.dispose()
        mCallLogDataChangedDisposable = mBehaviorSubject
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext { list ->
                    // the shown entity is no longer in the log, leave the screen
                    list.firstOrNull { it.id == mGroupEntityId } ?: firePresenterEvent(Events.GO_UP)
                }
                .subscribeBy(
                        onNext = ::onCallLogDataChanged,
                        onError = { Timber.e(it, TAG) },
                        onComplete = { Timber.d("$TAG onComplete") }
                )
    }

    override fun onScreenNewConfig(bundle: Bundle?) = onScreenStart(bundle)

    override fun getTitle(): String = getString(R.string.tCallDetails)

    override fun buildGroupedList(newEntityList: List<CallLogEntity>): List<CallLogItemModel> {
        val result = mutableListOf<CallLogItemModel>()

        val index = newEntityList.indexOfFirst { it.id == mGroupEntityId }

        if (index != -1) {
            val number = newEntityList[index].number
            val groupList = mutableListOf<CallLogEntity>()

            // Collects only the unbroken run of matching numbers ending at index, walking toward
            // 0; for numbers [A, B, B, B] with index 3 it takes 3, 2, 1 and stops at 0.
            for (i in index downTo 0) {
                val entity = newEntityList[i]

                if (SipAddressUtils.compare(number, entity.number)) {
                    groupList.add(entity)
                } else {
                    break
                }
            }

            var group: CallLogGroupItem? = null

            // Reversing restores list order, so in that example entry 1 becomes the header and
            // entries 2 and 3 become its items.
            groupList.reversed().forEach { entity ->
                if (group == null) {
                    group = buildGroup(entity).apply {
                        isExpanded = true
                        isCallButtonVisible = false
                    }
                } else {
                    group!!.items.add(buildContent(entity))
                }
            }

            group?.let {
                // The header comes first, followed by its children flattened into the same list.
                result.add(it)
                result.addAll(it.items)
            }
        }

        return result
    }

    enum class Events : IPresenterEventTypeEnum {
        GO_UP;

        override fun getType(): IPresenterEventTypeEnum = this
    }
}

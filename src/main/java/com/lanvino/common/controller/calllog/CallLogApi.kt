package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.calllog.db.CallLogDao
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

/**
 * The call log's entries, newest first, and its unread missed calls. The database is read and
 * written on the io scheduler; the observables give the current value when subscribed and again
 * after each change made here.
 */
class CallLogApi(private val dao: CallLogDao) {

    /**
     * Starts with a value so a new subscriber reads the database at once; each successful write
     * pushes another.
     */
    private val changes = BehaviorSubject.createDefault(Unit)

    val all: Observable<List<CallLogEntity>>
        get() = changes.observeOn(Schedulers.io()).map { dao.getAll() }

    /**
     * distinctUntilChanged drops repeats: a write to an outgoing call leaves the missed count at 3
     * and emits nothing.
     */
    fun getCountOfUnreadMissedCalls(): Observable<Int> =
            changes.observeOn(Schedulers.io()).map { dao.countUnread(CallType.MISSED) }.distinctUntilChanged()

    /**
     * Completes empty when no call of that type is logged.
     */
    fun getLast(type: CallType): Maybe<CallLogEntity> = Maybe.fromCallable<CallLogEntity> { dao.getLast(type) }
            .subscribeOn(Schedulers.io())

    /** Emits the id the entity was stored under. */
    fun add(entity: CallLogEntity): Single<Long> = write { dao.insert(entity) }

    /** Emits how many entries were unread. */
    fun markAllRead(): Single<Int> = write { dao.markAllRead() }

    fun deleteAll(): Completable = write { dao.deleteAll() }.ignoreElement()

    fun delete(type: CallType): Completable = write { dao.delete(type) }.ignoreElement()

    fun delete(vararg entities: CallLogEntity): Completable = write { dao.delete(entities.toList()) }.ignoreElement()

    /**
     * changes fires only after the write succeeded; a failed write leaves readers on the old data.
     */
    private fun <T> write(change: () -> T): Single<T> = Single.fromCallable(change)
            .doOnSuccess { changes.onNext(Unit) }
            .subscribeOn(Schedulers.io())
}

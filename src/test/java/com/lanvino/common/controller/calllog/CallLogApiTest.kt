/*
 * Runs the call log store's add, query, read-marking and delete calls, blocking on each reactive
 * result so the steps run in order.
 */
package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallLogApiTest {

    private val callLog get() = Controllers.get().callLog.api

    /**
     * Blocks until stored and returns add's result; the number defaults to "bob".
     */
    private fun add(type: CallType, date: Long, number: String = "bob") =
            callLog.add(CallLogEntity(number = number, callType = type, date = date)).blockingGet()

    @Test
    fun entriesComeNewestFirstAndDeleteByTypeOrEntity() {
        // Added out of date order to prove that ordering comes from the date, not from insertion.
        add(CallType.MISSED, 1000)
        val outgoing = add(CallType.OUTGOING, 3000)
        add(CallType.MISSED, 2000, "carol")
        assertEquals(listOf(3000L, 2000L, 1000L), callLog.all.blockingFirst().map { it.date })
        // The newest MISSED entry is carol's at 2000, not bob's at 1000.
        assertEquals("carol", callLog.getLast(CallType.MISSED).blockingGet()!!.number)
        assertEquals(2, callLog.getCountOfUnreadMissedCalls().blockingFirst())

        // The 3 shows markAllRead counts every entry it updated, not only the missed ones.
        assertEquals(3, callLog.markAllRead().blockingGet())
        assertEquals(0, callLog.getCountOfUnreadMissedCalls().blockingFirst())

        // Deletes both MISSED entries, leaving the outgoing one.
        callLog.delete(CallType.MISSED).blockingAwait()
        assertEquals(listOf(CallType.OUTGOING), callLog.all.blockingFirst().map { it.callType })
        // Removes an entry through an entity rebuilt from what add returned.
        callLog.delete(CallLogEntity(outgoing)).blockingAwait()
        assertEquals(emptyList<CallLogEntity>(), callLog.all.blockingFirst())
    }
}

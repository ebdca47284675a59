package com.lanvino.common.controller.im.refactoring.chatroom

import android.util.Log
import com.lanvino.common.controller.im.refactoring.chatroom.joinedroom.JoinedRoomData
import com.lanvino.common.controller.im.refactoring.chatroom.joinedroom.JoinedRoomSyncApi
import com.lanvino.common.controller.im.refactoring.chatroom.joinedroom.JoinedRoomSyncApiImpl
import com.lanvino.common.util.CrashInDebug
import com.counterpath.sdk.XmppAccount

/**
 * Handles an XMPP account's connection: starts following the account's joined-room list.
 */
class AccountConnectedTask(
    private val impl: ChatRoomApiImpl,
    private val xmppAccount: XmppAccount
) : Runnable {
    /**
     * Called on the account connection to add the sync device listeners. Replaces any sync API and
     * subscription already registered for this account, so a reconnect leaves one sync listener per
     * account.
     */
    override fun run() {
        Log.d(impl.TAG, "accountConnected " + getUserAtDomain(xmppAccount))

        // keep track of active accounts for sync.
        impl.activeAccounts.add(xmppAccount)

        // use the JoinedRoomSyncApi to monitor the joined rooms list for the synced rooms
        if (impl.joinedRoomSyncApis.containsKey(xmppAccount)) {
            // The old sync API is destroyed here, and its subscription is disposed when the put
            // below replaces it.
            impl.joinedRoomSyncApis.remove(xmppAccount)?.destroy()
        }
        val jrsApi: JoinedRoomSyncApi =
            JoinedRoomSyncApiImpl(xmppAccount, impl.imExecutorService, impl.chatRoomRepo)
        impl.joinedRoomSyncApis.put(xmppAccount, jrsApi)
        val disposable = jrsApi.joinRoomsListChangedObservable()
            .subscribe({ rooms: List<JoinedRoomData> ->
                if (impl.serviceForAccount.containsKey(getUserAtDomain(xmppAccount))) {
                    // Joining comes before leaving, so rooms present in the new list are handled
                    // before the rest are left.
                    impl.joinSyncedRooms(rooms, xmppAccount)
                    impl.leaveNonSyncedRooms(rooms)
                } else {
                    // if the sync listing returns before the service for the account is known,
                    // queue the sync list for processing after the service is connected.
                    impl.pendingRoomSyncing[xmppAccount] = rooms
                }
            }, { e: Throwable? -> CrashInDebug.with(impl.TAG, e) }) {
                // SKIP IMPLEMENTING THIS EVENT
            }
        // The subscription is kept per account so it can be disposed when that account goes away.
        impl.syncDisposables.put(xmppAccount, disposable)?.dispose()
    }
}

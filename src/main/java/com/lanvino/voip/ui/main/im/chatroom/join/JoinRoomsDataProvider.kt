/*
 * Supplies joinable rooms from the repository, with the full set being the query for an empty
 * string. Each load keeps its result in activeList, so getByRoomKey searches only the last loaded
 * rows.
 */
package com.lanvino.voip.ui.main.im.chatroom.join

import com.lanvino.common.controller.im.refactoring.roomdb.ChatRoomRepo
import com.lanvino.common.controller.im.refactoring.roomdb.LocalRoomInfo
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider

class JoinRoomsDataProvider (private val chatRoomRepo: ChatRoomRepo) : AbstractFilterableListDataProvider<LocalRoomInfo>() {

    var activeList: List<LocalRoomInfo> = arrayListOf()
    override fun provideFullDataSet(): List<LocalRoomInfo> {
        activeList = chatRoomRepo.getServerRoomList("")
        return activeList
    }

    /**
     * The repository does the filtering with the query, and fullDataSet is not used.
     */
    override fun provideFilteredDataSet(fullDataSet: List<LocalRoomInfo>, query: String): List<LocalRoomInfo> {
        activeList = chatRoomRepo.getServerRoomList(query)
        return activeList
    }

    fun getByRoomKey(key: String): LocalRoomInfo?{
        return activeList.find { it.cleanedJid == key }
    }

}

/*
 * Feeds small XML documents to XMPPDataStorageXmlHandler through a standard SAX parser and
 * compares the JoinedRoomData list it builds.
 */
package com.lanvino.common.controller.im.refactoring.chatroom.joinedroom

import javax.xml.parsers.SAXParserFactory
import org.junit.Assert.assertEquals
import org.junit.Test

class XMPPDataStorageXmlHandlerTest {

    @Test
    fun parsesJoinedRooms() {
        val xml = """<rooms>
            <room><roomId>team@conference.example.com</roomId><roomName>Team</roomName>
              <roomCreator>ann@example.com</roomCreator><joinTime>1500</joinTime><lastViewed>1600</lastViewed></room>
            <room><roomId>solo</roomId></room>
            </rooms>"""
        val handler = XMPPDataStorageXmlHandler()
        SAXParserFactory.newInstance().newSAXParser().parse(xml.byteInputStream(), handler)

        // A room with only a roomId keeps the defaults for every other field, so it equals data
        // built from roomId alone.
        assertEquals(listOf(JoinedRoomData("team@conference.example.com", "ann@example.com", 1500, 1600, "Team"),
                JoinedRoomData(roomId = "solo")), handler.joinedRooms)
        // Per this assertion, the bare name "team" counts as the same chat key as the full team
        // address.
        assertEquals(true, handler.joinedRooms[0].hasSameChatKey("team"))
    }

    @Test
    fun nameWithAnEntityIsReadWhole() {
        val handler = XMPPDataStorageXmlHandler()
        // SAX may split text around the &amp; entity into several character callbacks, so the
        // pieces must be joined to read "Tea & Cake".
        SAXParserFactory.newInstance().newSAXParser().parse(
                "<rooms><room><roomName>Tea &amp; Cake</roomName><joinTime>1500</joinTime></room></rooms>".byteInputStream(), handler)
        assertEquals(JoinedRoomData(roomName = "Tea & Cake", joinTime = 1500), handler.joinedRooms.single())
    }
}

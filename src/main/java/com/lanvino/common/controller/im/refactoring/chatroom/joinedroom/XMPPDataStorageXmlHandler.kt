package com.lanvino.common.controller.im.refactoring.chatroom.joinedroom

import java.util.Stack

import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * SAX handler building one JoinedRoomData per "room" element; fields inside it fill the room on
 * top of objectStack.
 */
class XMPPDataStorageXmlHandler : DefaultHandler() {

    val joinedRooms = mutableListOf<JoinedRoomData>()

    private val elementStack = Stack<String>()
    private val objectStack = Stack<Any>()
    private val text = StringBuilder()

    /**
     * Every element is pushed, so endElement must pop exactly once to keep currentElement right.
     */
    override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
        elementStack.push(qName)
        text.setLength(0)
        if (ROOM_KEY == qName) {
            val roomData = JoinedRoomData()
            objectStack.push(roomData)
        }
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        elementStack.pop()
        text.setLength(0)
        if (ROOM_KEY == qName) {
            val roomData = objectStack.pop() as JoinedRoomData
            joinedRooms.add(roomData)
        }
    }

    /**
     * The parser may hand one element's text over in several calls, so each call sets the field
     * from all of the element's text so far. Whitespace-only text is skipped; text outside any
     * room would make peek throw EmptyStackException.
     */
    override fun characters(ch: CharArray, start: Int, length: Int) {
        val value = text.append(ch, start, length).trim().toString()
        if (value.isEmpty()) return
        val roomData = objectStack.peek() as JoinedRoomData
        when (currentElement()) {
            JoinRoomStorageField.ROOM_ID.xmlTag -> roomData.roomId = value
            JoinRoomStorageField.ROOM_CREATOR.xmlTag -> roomData.roomCreator = value
            // A non-numeric time here throws NumberFormatException and stops the parse.
            JoinRoomStorageField.JOIN_TIME.xmlTag -> roomData.joinTime = value.toLong()
            JoinRoomStorageField.LAST_VIEWED.xmlTag -> roomData.lastViewed = value.toLong()
            JoinRoomStorageField.ROOM_NAME.xmlTag -> roomData.roomName = value
        }
    }

    private fun currentElement(): String {
        return elementStack.peek()
    }

    companion object {
        const val ROOM_KEY = "room"
    }
}

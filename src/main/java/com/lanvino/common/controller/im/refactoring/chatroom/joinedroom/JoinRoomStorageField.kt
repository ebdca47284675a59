/*
 * Lists the stored joined-room fields, each paired with the XML element name that holds its value.
 */
package com.lanvino.common.controller.im.refactoring.chatroom.joinedroom

enum class JoinRoomStorageField(val xmlTag: String) {
    ROOM_ID("roomId"),
    ROOM_NAME("roomName"),
    ROOM_CREATOR("roomCreator"),
    JOIN_TIME("joinTime"),
    LAST_VIEWED("lastViewed")
}

// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppChat;
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents;

/** Chat callbacks, made on the SDK thread; attach with XmppApiChat.addHandler. */
public interface XmppChatHandler {
    default void onNewMessage(XmppChat chat, XmppChatEvents.NewMessageEvent event) {
    }

    default void onIsComposingMessage(XmppChat chat, XmppChatEvents.IsComposingMessageEvent event) {
    }

    default void onSendMessageSuccess(XmppChat chat, XmppChatEvents.SendMessageSuccessEvent event) {
    }

    default void onSendMessageFailure(XmppChat chat, XmppChatEvents.SendMessageFailureEvent event) {
    }
}

// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.pb;

import java.util.Collections;
import java.util.List;

/** One-to-one (and multi-party) chat events. */
public final class Xmppchat {
    private Xmppchat() {
    }

    public static final class XmppChatEvents {
        private XmppChatEvents() {
        }

        /** A message; participants are the chat's other members, the sender among them. */
        public static final class NewMessageEvent {
            private final String from;
            private final List<String> participants;
            private final String messageId;
            private final String plain;
            private final String html;
            private final long timestamp;

            public NewMessageEvent(String from, List<String> participants, String messageId, String plain, String html, long timestamp) {
                this.from = from;
                this.participants = Collections.unmodifiableList(participants);
                this.messageId = messageId;
                this.plain = plain;
                this.html = html;
                this.timestamp = timestamp;
            }

            public String getFrom() { return from; }
            public List<String> getParticipants() { return participants; }
            /** Unique on the server. */
            public String getMessageId() { return messageId; }
            public String getPlain() { return plain; }
            public String getHtml() { return html; }
            /** Milliseconds. */
            public long getTimestamp() { return timestamp; }
        }

        public static final class IsComposingMessageEvent {
            private final String from;
            private final boolean composing;

            public IsComposingMessageEvent(String from, boolean composing) {
                this.from = from;
                this.composing = composing;
            }

            public String getFrom() { return from; }
            public boolean isComposing() { return composing; }
        }

        public static final class SendMessageSuccessEvent {
            private final int message;

            public SendMessageSuccessEvent(int message) { this.message = message; }
            /** The request id sendMessage returned. */
            public int getMessage() { return message; }
        }

        /** 503 service-unavailable: a recipient is offline or unknown (the server keeps no offline messages). */
        public static final class SendMessageFailureEvent {
            private final int message;
            private final int errorCode;
            private final String errorText;

            public SendMessageFailureEvent(int message, int errorCode, String errorText) {
                this.message = message;
                this.errorCode = errorCode;
                this.errorText = errorText;
            }

            public int getMessage() { return message; }
            public int getErrorCode() { return errorCode; }
            public String getErrorText() { return errorText; }
        }
    }
}

// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.pb;

import java.util.Collections;
import java.util.List;

/** Roster items, presence values and the roster events. */
public final class Xmpproster {
    private Xmpproster() {
    }

    public enum XmppPresenceStatus { Available, Away, DoNotDisturb, Unavailable }

    /** One contact of a roster; pending while the contact has not accepted the request to subscribe. */
    public static final class XmppRosterItem {
        private final String jid;
        private final String name;
        private final boolean pending;

        public XmppRosterItem(String jid, String name, boolean pending) {
            this.jid = jid;
            this.name = name == null ? "" : name;
            this.pending = pending;
        }

        public String getJid() { return jid; }
        public String getName() { return name; }
        public boolean isPending() { return pending; }
    }

    public static final class XmppRosterEvents {
        private XmppRosterEvents() {
        }

        /** Items added or changed, and the addresses of the items removed. */
        public static final class XmppRosterUpdateEvent {
            private final List<XmppRosterItem> changedItems;
            private final List<String> removedJids;

            public XmppRosterUpdateEvent(List<XmppRosterItem> changedItems, List<String> removedJids) {
                this.changedItems = Collections.unmodifiableList(changedItems);
                this.removedJids = Collections.unmodifiableList(removedJids);
            }

            public List<XmppRosterItem> getChangedItems() { return changedItems; }
            public List<String> getRemovedJids() { return removedJids; }
        }

        public static final class XmppPresenceEvent {
            private final String jid;
            private final XmppPresenceStatus status;
            private final String note;

            public XmppPresenceEvent(String jid, XmppPresenceStatus status, String note) {
                this.jid = jid;
                this.status = status;
                this.note = note == null ? "" : note;
            }

            public String getJid() { return jid; }
            public XmppPresenceStatus getStatus() { return status; }
            public String getNote() { return note; }
        }

        /** Someone asks to see the account's presence. */
        public static final class XmppSubscriptionRequestEvent {
            private final String jid;

            public XmppSubscriptionRequestEvent(String jid) { this.jid = jid; }
            public String getJid() { return jid; }
        }

        public static final class XmppRosterErrorEvent {
            private final String errorText;

            public XmppRosterErrorEvent(String errorText) { this.errorText = errorText; }
            public String getErrorText() { return errorText; }
        }
    }
}

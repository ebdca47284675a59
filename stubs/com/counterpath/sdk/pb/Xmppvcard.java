// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.pb;

import java.util.Collections;
import java.util.List;

/** A user's vCard (telephone numbers, softphone number, photo) and the fetch event. */
public final class Xmppvcard {
    private Xmppvcard() {
    }

    public enum XmppVCardPhoneType { Voice, Home, Work, Cell }

    public static final class XmppVCardTelephone {
        private final String number;
        private final XmppVCardPhoneType type;

        public XmppVCardTelephone(String number, XmppVCardPhoneType type) {
            this.number = number;
            this.type = type;
        }

        public String getNumber() { return number; }
        public XmppVCardPhoneType getType() { return type; }
    }

    public static final class XmppVCard {
        private final List<XmppVCardTelephone> telephones;
        private final String softphone;
        private final byte[] photo;

        public XmppVCard(List<XmppVCardTelephone> telephones, String softphone, byte[] photo) {
            this.telephones = Collections.unmodifiableList(telephones);
            this.softphone = softphone == null ? "" : softphone;
            this.photo = photo;
        }

        public List<XmppVCardTelephone> getTelephones() { return telephones; }
        public String getSoftphone() { return softphone; }
        /** The photo's image bytes, or null. */
        public byte[] getPhoto() { return photo; }
    }

    public static final class XmppVCardEvents {
        private XmppVCardEvents() {
        }

        /** The card of jid; null when the user has none. */
        public static final class XmppVCardFetchedEvent {
            private final String jid;
            private final XmppVCard vCard;

            public XmppVCardFetchedEvent(String jid, XmppVCard vCard) {
                this.jid = jid;
                this.vCard = vCard;
            }

            public String getJid() { return jid; }
            public XmppVCard getVCard() { return vCard; }
        }
    }
}

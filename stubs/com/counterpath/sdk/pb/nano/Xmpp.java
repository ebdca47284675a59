// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.pb.nano;

/** Data forms (room configuration), as plain objects with public fields. */
public final class Xmpp {
    private Xmpp() {
    }

    /** One form field; type 0 boolean, 1 fixed, 2 hidden, 3 jid-multi, 4 jid-single, 5 list-multi,
     * 6 list-single, 7 text-multi, 8 text-private, 9 text-single. */
    public static final class XmppDataFormField {
        public int type;
        public String name = "";
        public String[] values = new String[0];
        public String label = "";
        public boolean required;
    }

    public static final class XmppDataForm {
        public int type;
        public String title = "";
        public String[] instructions = new String[0];
        public XmppDataFormField[] fields = new XmppDataFormField[0];
    }
}

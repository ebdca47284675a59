// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.pb;

import java.util.Collections;
import java.util.List;

/** Account settings, private storage items and the account events. */
public final class Xmpp {
    private Xmpp() {
    }

    public enum XmppAccountStatus { Connecting, Connected, Failure, Disconnected }

    public static final class XmppAccountSettings {
        private String username = "";
        private String domain = "";
        private String password = "";

        public XmppAccountSettings() {
        }

        public XmppAccountSettings(String username, String domain, String password) {
            setUsername(username);
            setDomain(domain);
            setPassword(password);
        }

        public String getUsername() { return username; }
        public void setUsername(String username) { this.username = username == null ? "" : username; }
        public String getDomain() { return domain; }
        public void setDomain(String domain) { this.domain = domain == null ? "" : domain; }
        public String getPassword() { return password; }
        public void setPassword(String password) { this.password = password == null ? "" : password; }
    }

    /** One private storage item, keyed by name. */
    public static final class XmppStorageData {
        private String name = "";
        private String value = "";

        public XmppStorageData() {
        }

        public XmppStorageData(String name, String value) {
            setName(name);
            setValue(value);
        }

        public String getName() { return name; }
        public void setName(String name) { this.name = name == null ? "" : name; }
        public String getValue() { return value; }
        public void setValue(String value) { this.value = value == null ? "" : value; }
    }

    public static final class XmppAccountEvents {
        private XmppAccountEvents() {
        }

        public static final class XmppAccountStatusChangedEvent {
            private final XmppAccountStatus accountStatus;
            private final String errorText;

            public XmppAccountStatusChangedEvent(XmppAccountStatus accountStatus, String errorText) {
                this.accountStatus = accountStatus;
                this.errorText = errorText == null ? "" : errorText;
            }

            public XmppAccountStatus getAccountStatus() { return accountStatus; }
            public String getErrorText() { return errorText; }
        }

        public static final class XmppErrorEvent {
            private final String errorText;

            public XmppErrorEvent(String errorText) { this.errorText = errorText; }
            public String getErrorText() { return errorText; }
        }

        public static final class XmppLicensingErrorEvent {
        }

        public static final class XmppStreamManagementStateEvent {
        }

        public static final class XmppEntityTimeEvent {
        }

        public static final class XmppPrivateStorageDataEvent {
            private final List<XmppStorageData> xmppStorageData;

            public XmppPrivateStorageDataEvent(List<XmppStorageData> xmppStorageData) {
                this.xmppStorageData = Collections.unmodifiableList(xmppStorageData);
            }

            public List<XmppStorageData> getXmppStorageData() { return xmppStorageData; }
        }
    }
}

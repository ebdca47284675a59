// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.pb;

/** Analytics-event values: settings, event header and body, and the callback events. */
public final class Bievents {
    private Bievents() {
    }

    public enum BIValueType { BIValueType_bool, BIValueType_int, BIValueType_string }

    public static final class BIValue {
        public BIValueType valueType = BIValueType.BIValueType_string;
        public String stringValue = "";
        public int intValue;
        public boolean boolValue;
    }

    public static final class BIPair {
        public String name = "";
        public BIValue value;
    }

    public static final class BIEventBody {
        private BIPair[] body = new BIPair[0];

        public BIPair[] getBody() { return body; }
        public void setBody(BIPair[] body) { this.body = body == null ? new BIPair[0] : body; }
    }

    public static final class BIEventHeader {
        private int context;
        private int group;
        private String source = "";
        private String type = "";
        private long millisSinceEpoch;
        private String summary = "";
        private String[] labels = new String[0];

        public int getContext() { return context; }
        public void setContext(int context) { this.context = context; }
        public int getGroup() { return group; }
        public void setGroup(int group) { this.group = group; }
        public String getSource() { return source; }
        public void setSource(String source) { this.source = source; }
        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public long getMillisSinceEpoch() { return millisSinceEpoch; }
        public void setMillisSinceEpoch(long millisSinceEpoch) { this.millisSinceEpoch = millisSinceEpoch; }
        public String getSummary() { return summary; }
        public void setSummary(String summary) { this.summary = summary; }
        public String[] getLabels() { return labels; }
        public void setLabels(String[] labels) { this.labels = labels; }
    }

    public static final class BIEventsSettings {
        private String serverLocationURL = "";
        private String authUser = "";
        private String authPass = "";
        private String httpAuthUser = "";
        private String httpAuthPasswd = "";
        private String strettoUserNameOrID = "";
        private String cacheDirectory = "";

        public String getServerLocationURL() { return serverLocationURL; }
        public void setServerLocationURL(String url) { this.serverLocationURL = url; }
        public void setAuthUser(String authUser) { this.authUser = authUser; }
        public void setAuthPass(String authPass) { this.authPass = authPass; }
        public void setHttpAuthUser(String httpAuthUser) { this.httpAuthUser = httpAuthUser; }
        public void setHttpAuthPasswd(String httpAuthPasswd) { this.httpAuthPasswd = httpAuthPasswd; }
        public void setStrettoUserNameOrID(String id) { this.strettoUserNameOrID = id; }
        public String getCacheDirectory() { return cacheDirectory; }
        public void setCacheDirectory(String cacheDirectory) { this.cacheDirectory = cacheDirectory; }
    }

    public static final class onServerInfoEvent {
        private final String druId;

        public onServerInfoEvent(String druId) { this.druId = druId; }
        public String getDruId() { return druId; }
    }

    public static final class onErrorEvent {
        private final String errorText;

        public onErrorEvent(String errorText) { this.errorText = errorText; }
        public String getErrorText() { return errorText; }
    }

    public static final class onPostFailureEvent {
        private final String reason;

        public onPostFailureEvent(String reason) { this.reason = reason; }
        public String getReason() { return reason; }
    }
}

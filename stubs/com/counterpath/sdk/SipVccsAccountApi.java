// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk;

/** Conference-account API; only the result type of a conference-link check is stood in for. */
public final class SipVccsAccountApi {
    private SipVccsAccountApi() {
    }

    /** What a conference link was taken apart into; empty outWebSocketURL means not a conference link. */
    public static final class CrackVCCSURLResult {
        public String outWebSocketURL = "";

        public CrackVCCSURLResult() {
        }

        public CrackVCCSURLResult(String outWebSocketURL) {
            this.outWebSocketURL = outWebSocketURL == null ? "" : outWebSocketURL;
        }
    }
}

// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.pb;

/** Conference types the app names. */
public final class VccsConference {
    private VccsConference() {
    }

    public enum VideoLayout {
        Grid(0), Focus(1), Ribbon(2), Townhall(3);

        private final int value;

        VideoLayout(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** What a conference is: its code, title, the bridge address to call, its join link and video layout. */
    public static final class ConferenceDetails {
        private final String conferenceCode;
        private final String title;
        private final String bridgeAddress;
        private final String link;
        private final VideoLayout videoLayout;

        public ConferenceDetails(String conferenceCode, String title, String bridgeAddress, String link, VideoLayout videoLayout) {
            this.conferenceCode = conferenceCode;
            this.title = title;
            this.bridgeAddress = bridgeAddress;
            this.link = link;
            this.videoLayout = videoLayout;
        }

        public String getConferenceCode() { return conferenceCode; }
        public String getTitle() { return title; }
        public String getBridgeAddress() { return bridgeAddress; }
        public String getLink() { return link; }
        public VideoLayout getVideoLayout() { return videoLayout; }
    }

    /** One party connected to the conference's bridge; the host is its moderator. */
    public static final class ParticipantStatus {
        private final String address;
        private final String displayName;
        private final boolean moderator;

        public ParticipantStatus(String address, String displayName, boolean moderator) {
            this.address = address;
            this.displayName = displayName;
            this.moderator = moderator;
        }

        /** "user@domain" */
        public String getAddress() { return address; }
        public String getDisplayName() { return displayName; }
        public boolean isModerator() { return moderator; }
    }

    public static final class OnVoiceActivityChanged {
    }

    /** The invite to a conference: the link that joins it. */
    public static final class OnQueryConferenceInvite {
        private final String url;

        public OnQueryConferenceInvite(String url) {
            this.url = url;
        }

        public String getUrl() { return url; }
    }

    /** Where the conference's chat is: its room on the XMPP service, and the nickname to join with. */
    public static final class XmppAccountInfo {
        private final String roomJid;
        private final String nickname;

        public XmppAccountInfo(String roomJid, String nickname) {
            this.roomJid = roomJid;
            this.nickname = nickname;
        }

        public String getRoomJid() { return roomJid; }
        public String getNickname() { return nickname; }
    }
}

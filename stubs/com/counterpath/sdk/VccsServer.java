// Stands in for the vendor SDK's conference (VCCS) service, which cannot be had here.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipAccountHandler;
import com.counterpath.sdk.pb.VccsConference.ConferenceDetails;
import com.counterpath.sdk.pb.VccsConference.ParticipantStatus;
import com.counterpath.sdk.pb.VccsConference.VideoLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The in-process conference service that conference accounts (SipVccsAccountApi) log in to with
 * their SipServer user. A user who asks for their own conference gets one: a bridge on the
 * SipServer line that answers every call and keeps the connected callers as the participants, a
 * join link "https://<domain>/collab/<code>", a chat room on "conference.<domain>" and a video
 * layout. Its state is only touched on the SDK thread; SipServer.reset() takes the bridges off
 * the line.
 */
public final class VccsServer {
    static final String LINK_PATH = "collab";
    private static final VccsServer INSTANCE = new VccsServer();
    private static final AtomicInteger HANDLES = new AtomicInteger(1);

    private final Map<String, Conference> conferences = new LinkedHashMap<>();

    private VccsServer() {
    }

    public static VccsServer get() {
        return INSTANCE;
    }

    /** Forgets every conference. */
    public void reset() {
        SdkThread.post(conferences::clear);
        SdkThread.awaitIdle(5000);
    }

    /** The host's own conference, made when first asked for. */
    Conference own(SipVccsAccountApi host) {
        for (Conference c : conferences.values()) {
            if (c.hostAor.equals(host.getAor())) {
                return c;
            }
        }
        Conference c = new Conference(host);
        conferences.put(c.code, c);
        return c;
    }

    Conference find(String code) {
        return conferences.get(code);
    }

    Conference find(int handle) {
        for (Conference c : conferences.values()) {
            if (c.handle == handle) {
                return c;
            }
        }
        return null;
    }

    void unsubscribeAll(SipVccsAccountApi account) {
        for (Conference c : conferences.values()) {
            c.subscribers.remove(account);
        }
    }

    static final class Conference implements SipAccountHandler {
        final int handle = HANDLES.getAndIncrement();
        final String code = UUID.randomUUID().toString().substring(0, 8);
        final String hostAor;
        final String domain;
        final String title;
        final SipAccount bridge;
        final Map<SipCall, ParticipantStatus> participants = new LinkedHashMap<>();
        final List<SipVccsAccountApi> subscribers = new ArrayList<>();
        VideoLayout layout = VideoLayout.Grid;

        Conference(SipVccsAccountApi host) {
            hostAor = host.getAor();
            domain = hostAor.substring(hostAor.indexOf('@') + 1);
            title = "Conference of " + hostAor.substring(0, hostAor.indexOf('@'));
            String user = "collab-" + code;
            SipServer.get().addUser(user + "@" + domain, code);
            bridge = SipAccount.create(user, domain, code, title);
            bridge.addHandler(this);
            bridge.enable();
        }

        ConferenceDetails details() {
            return new ConferenceDetails(code, title, bridge.getAor(), "https://" + domain + "/" + LINK_PATH + "/" + code, layout);
        }

        String roomJid() {
            return code + "@conference." + domain;
        }

        List<ParticipantStatus> participants() {
            return new ArrayList<>(participants.values());
        }

        /** The bridge answers each call; who is connected is a participant until the call ends. */
        @Override
        public void onCallChanged(SipAccount account, SipCall call) {
            if (call.getState() == SipCall.State.Incoming) {
                call.answer();
                return;
            }
            String caller = call.getRemoteAddress();
            boolean changed = call.getState() == SipCall.State.Connected
                    ? participants.putIfAbsent(call, new ParticipantStatus(caller, call.getRemoteDisplayName(), caller.equals(hostAor))) == null
                    : call.getState() == SipCall.State.Ended && participants.remove(call) != null;
            if (changed) {
                for (SipVccsAccountApi s : subscribers) {
                    s.participantsChanged(this);
                }
            }
        }
    }
}

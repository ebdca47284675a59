// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One side of a call on the in-process line. Requests are carried out on the SDK thread; each
 * change of state or of the hold and mute flags reaches the account's handlers through
 * onCallChanged.
 */
public final class SipCall {
    private static final AtomicInteger HANDLES = new AtomicInteger(1);

    /** Calling: dialled, not routed yet; Ringing: the far side is alerted; Incoming: this side is. */
    public enum State { Calling, Ringing, Incoming, Connected, Ended }

    private final int handle = HANDLES.getAndIncrement();
    private final SipAccount account;
    private final String remoteAddress;
    private final String remoteDisplayName;
    private final boolean incoming;
    private volatile State state;
    private volatile int statusCode;
    private volatile boolean localHold;
    private volatile boolean remoteHold;
    private volatile boolean muted;
    private final StringBuffer receivedDtmf = new StringBuffer();
    /** the other side of the call, once routed; SDK thread only */
    SipCall peer;

    SipCall(SipAccount account, String remoteAddress, String remoteDisplayName, boolean incoming) {
        this.account = account;
        this.remoteAddress = remoteAddress;
        this.remoteDisplayName = remoteDisplayName == null ? "" : remoteDisplayName;
        this.incoming = incoming;
        state = incoming ? State.Incoming : State.Calling;
    }

    public int handle() { return handle; }
    public SipAccount getAccount() { return account; }
    /** "user@domain" of the other side */
    public String getRemoteAddress() { return remoteAddress; }
    public String getRemoteDisplayName() { return remoteDisplayName; }
    public boolean isIncoming() { return incoming; }
    public State getState() { return state; }
    /** why the call ended: 200 hung up, 486 declined, 487 cancelled, 404 or 480 not reached */
    public int getStatusCode() { return statusCode; }
    public boolean isLocalHold() { return localHold; }
    public boolean isRemoteHold() { return remoteHold; }
    public boolean isMuted() { return muted; }
    /** the DTMF digits the other side has sent on this call */
    public String getReceivedDtmf() { return receivedDtmf.toString(); }

    /** Answers a ringing incoming call: both sides are connected. */
    public void answer() {
        SdkThread.post(() -> {
            if (state == State.Incoming) {
                changeState(State.Connected);
                peer.changeState(State.Connected);
            }
        });
    }

    /**
     * Hangs up, on both sides: a ringing incoming call is declined (486), a call not answered yet
     * is cancelled (487).
     */
    public void end() {
        SdkThread.post(() -> {
            int code = state == State.Connected ? 200 : state == State.Incoming ? 486 : 487;
            ended(code);
            if (peer != null) {
                peer.ended(code);
            }
        });
    }

    public void hold(boolean on) {
        SdkThread.post(() -> {
            if (state == State.Connected && localHold != on) {
                localHold = on;
                peer.remoteHold = on;
                account.changed(this);
                peer.account.changed(peer);
            }
        });
    }

    public void mute(boolean on) {
        SdkThread.post(() -> {
            if (state != State.Ended && muted != on) {
                muted = on;
                account.changed(this);
            }
        });
    }

    /** The digits reach the other side of a connected call. */
    public void sendDtmf(String digits) {
        SdkThread.post(() -> {
            if (state == State.Connected) {
                peer.receivedDtmf.append(digits);
            }
        });
    }

    /** Blind transfer: the other side calls the target, and this call ends. */
    public void transfer(String target) {
        SdkThread.post(() -> {
            if (state == State.Connected) {
                peer.account.call(target);
                ended(200);
                peer.ended(200);
            }
        });
    }

    /**
     * Attended transfer: the other sides of this call and of the consultation call are connected
     * to each other, and both calls of this side end.
     */
    public void transfer(SipCall consultation) {
        SdkThread.post(() -> {
            if (state != State.Connected || consultation.state != State.Connected) {
                return;
            }
            SipAccount a = peer.account;
            SipAccount b = consultation.peer.account;
            SipCall toB = new SipCall(a, b.getAor(), b.getDisplayName(), false);
            SipCall toA = new SipCall(b, a.getAor(), a.getDisplayName(), true);
            toB.peer = toA;
            toA.peer = toB;
            toB.state = State.Connected;
            toA.state = State.Connected;
            a.added(toB);
            b.added(toA);
            for (SipCall c : new SipCall[]{this, peer, consultation, consultation.peer}) {
                c.ended(200);
            }
        });
    }

    void changeState(State s) {
        state = s;
        account.changed(this);
    }

    void ended(int code) {
        if (state != State.Ended) {
            statusCode = code;
            changeState(State.Ended);
            account.removed(this);
        }
    }
}

// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEndReason;
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * One file going from one account to another: offered to the receiver's first connected session,
 * copied when the receiver accepts, ended for both sides by a reject from either. Both sides hear
 * onFileTransferEnded.
 */
public final class XmppFileTransfer {
    private final XmppApiFileTransfer api;
    private final String peer;
    /** The other side, once the offer reached it. */
    private XmppFileTransfer other;
    private String path;
    private boolean ended;

    XmppFileTransfer(XmppApiFileTransfer api, String peer, XmppFileTransfer other) {
        this.api = api;
        this.peer = peer;
        this.other = other;
    }

    public XmppApiFileTransfer getApi() {
        return api;
    }

    /** Offers the file; onFileTransferEnded(Failed) when the receiver is not connected. */
    public void sendFile(String filePath) {
        SdkThread.post(() -> {
            path = filePath;
            ended = false;
            File file = new File(filePath);
            List<XmppAccount> sessions = XmppChat.sessions(peer);
            if (!api.getAccount().connected || sessions.isEmpty() || !file.isFile()) {
                end(this, XmppFileTransferEndReason.Failed, sessions.isEmpty() ? "service-unavailable: " + peer : "no file " + filePath);
                return;
            }
            XmppApiFileTransfer receiver = XmppApiFileTransfer.get(sessions.get(0));
            other = new XmppFileTransfer(receiver, api.getAccount().bareJid(), this);
            XmppFileTransferEvents.NewFileTransferEvent event = new XmppFileTransferEvents.NewFileTransferEvent(
                    api.getAccount().bareJid(), file.getName(), file.length());
            XmppFileTransfer offer = other;
            SdkThread.deliver(receiver.handlers, h -> h.onNewFileTransfer(offer, event));
        });
    }

    /** Receiver: takes the offered file, written to targetPath. */
    public void accept(String targetPath) {
        SdkThread.post(() -> {
            if (ended || other == null) {
                return;
            }
            try {
                Files.copy(new File(other.path).toPath(), new File(targetPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
                path = targetPath;
                end(this, XmppFileTransferEndReason.Completed, "");
                end(other, XmppFileTransferEndReason.Completed, "");
            } catch (IOException e) {
                end(this, XmppFileTransferEndReason.Failed, e.toString());
                end(other, XmppFileTransferEndReason.Failed, e.toString());
            }
        });
    }

    /** Either side: the transfer stops for both. */
    public void reject() {
        SdkThread.post(() -> {
            end(this, XmppFileTransferEndReason.Rejected, "");
            if (other != null) {
                end(other, XmppFileTransferEndReason.Rejected, "");
            }
        });
    }

    private static void end(XmppFileTransfer transfer, XmppFileTransferEndReason reason, String errorText) {
        if (!transfer.ended) {
            transfer.ended = true;
            XmppFileTransferEvents.FileTransferEndedEvent event = new XmppFileTransferEvents.FileTransferEndedEvent(reason, errorText);
            SdkThread.deliver(transfer.api.handlers, h -> h.onFileTransferEnded(transfer, event));
        }
    }
}

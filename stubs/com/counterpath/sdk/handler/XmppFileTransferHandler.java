// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppFileTransfer;
import com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents;

/** File transfer callbacks, made on the SDK thread; attach with XmppApiFileTransfer.addHandler. */
public interface XmppFileTransferHandler {
    default void onNewFileTransfer(XmppFileTransfer transfer, XmppFileTransferEvents.NewFileTransferEvent event) {
    }

    default void onFileTransferEnded(XmppFileTransfer transfer, XmppFileTransferEvents.FileTransferEndedEvent event) {
    }
}

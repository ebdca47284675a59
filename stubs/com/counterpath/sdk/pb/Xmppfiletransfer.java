// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.pb;

/** File transfer events. */
public final class Xmppfiletransfer {
    private Xmppfiletransfer() {
    }

    public enum XmppFileTransferEndReason { Completed, Rejected, Failed }

    public static final class XmppFileTransferEvents {
        private XmppFileTransferEvents() {
        }

        /** A file offered to this account; answer with accept or reject. */
        public static final class NewFileTransferEvent {
            private final String from;
            private final String fileName;
            private final long fileSize;

            public NewFileTransferEvent(String from, String fileName, long fileSize) {
                this.from = from;
                this.fileName = fileName;
                this.fileSize = fileSize;
            }

            public String getFrom() { return from; }
            public String getFileName() { return fileName; }
            public long getFileSize() { return fileSize; }
        }

        public static final class FileTransferEndedEvent {
            private final XmppFileTransferEndReason endReason;
            private final String errorText;

            public FileTransferEndedEvent(XmppFileTransferEndReason endReason, String errorText) {
                this.endReason = endReason;
                this.errorText = errorText;
            }

            public XmppFileTransferEndReason getEndReason() { return endReason; }
            public String getErrorText() { return errorText; }
        }
    }
}

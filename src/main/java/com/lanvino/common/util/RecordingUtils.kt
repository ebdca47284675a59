package com.lanvino.common.util

import android.content.Context
import android.media.MediaMetadataRetriever
import java.io.File

/**
 * Call recordings, kept in the app's own "recordings" folder. A call is recorded into a temporary
 * file named after its call id; when the call ends the file takes the name of its call log entry.
 */
object RecordingUtils {

    /**
     * The "recordings" folder is not created here; writing a file there needs it to exist.
     */
    @JvmStatic
    fun getFile(context: Context, fileName: String): File = File(File(context.filesDir, "recordings"), fileName)

    /**
     * Call log id 42 gives "recording_42.wav".
     */
    fun getFileNameFromCallLogId(callLogId: Int): String = "recording_$callLogId.wav"

    /** @return whether the call's temporary recording now has that name */
    fun renameTempFile(context: Context, callId: Int, fileName: String): Boolean =
            getFile(context, "call_$callId.tmp").renameTo(getFile(context, fileName))

    /**
     * The retriever is released in finally, even when the file cannot be read. A file without a
     * duration makes !! throw a NullPointerException.
     */
    fun getDurationMillis(context: Context, fileName: String): Long = MediaMetadataRetriever().run {
        try {
            setDataSource(getFile(context, fileName).path)
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
        } finally {
            release()
        }
    }

    @JvmStatic
    fun deleteFile(context: Context, fileName: String): Boolean = getFile(context, fileName).delete()
}

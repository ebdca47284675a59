/*
 * Builds, posts and cancels the app's notifications around one static parameter block. A caller
 * fills mNotificationParams with updateNotificationParams, which also picks the channel and flags
 * from the type. It then builds from that block with createNotificationBuilder, posts with
 * postNotification and records the id per type with addToActiveMap. The cancel methods look ids up
 * in mActiveNotificationsMap and cancel each one asynchronously, delayed so that a notification
 * stays up at least one second after its last successful post. The generate methods add a fixed
 * offset to a source id, and the get methods subtract it again.
 */
package com.lanvino.common.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.util.Log;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Helper class to hold the aspects of setting up and posting notifications
 * 
 */
public class NotificationHelper {
    private static final String TAG = "NotificationHelper";

    /**
     * Channel ids that updateNotificationParams hands to the builder; on Android O and later a
     * notification is shown only on a channel that has been created, as NotificationInCall does
     * for CALL_CHANNEL_ID.
     */
    public final static String CALL_CHANNEL_ID = "calls_channel_id";
    public final static String INCOMING_CALL_CHANNEL_ID_OLD = "incoming_calls_channel_id";
    public final static String INCOMING_CALL_CHANNEL_ID = "incoming_calls_channel_id_updated";
    public final static String INCOMING_CALL_SILENT_CHANNEL_ID = "incoming_calls_silent_channel_id";
    public final static String INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID_OLD = "incoming_calls_without_headsup_channel_id";
    public final static String INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID = "incoming_calls_without_headsup_channel_id_updated";
    public final static String INCOMING_CALL_SILENT_WITHOUT_HEADSUP_CHANNEL_ID = "incoming_calls_silent_without_headsup_channel_id";
    public final static String INCOMING_CALLS_GROUP_ID = "INCOMING_CALLS_GROUP_ID";
    final static String CALL_HISTORY_CHANNEL_ID_OLD = "call_history_channel_id";
    final static String CALL_HISTORY_CHANNEL_ID = "call_history_channel_id_updated";
    final static String VOICE_MAIL_CHANNEL_ID_OLD = "voice_mail_channel_id";
    final static String VOICE_MAIL_CHANNEL_ID = "voice_mail_channel_id_updated";
    public final static String IM_CHANNEL_ID_OLD = "im_channel_id";
    public final static String IM_CHANNEL_ID = "im_channel_id_updated";
    public final static String CONNECTIVITY_CHANNEL_ID = "connectivity_channel_id";
    final static String REQUESTS_CHANNEL_ID = "requests_channel_id";
    public final static String MESSAGING_GROUP_ID = "MESSAGING_GROUP_ID";
    public final static String SERVICE_MESSAGES_CHANNEL_ID = "service_messages_channel_id";
    public final static String REMINDERS_CHANNEL_ID = "reminders_channel_id";
    public final static String FILE_TRANSFER_CHANNEL_ID = "file_transfer_channel_id";
    public final static String CHAT_ROOM_CHANNEL_ID = "chat_room_channel_id";
    public final static String CHAT_ROOM_SUMMARY_CHANNEL_ID = "chat_room_summary_channel_id";
    public final static String IM_SUMMARY_CHANNEL_ID = "im_summary_channel_id";

    /**
     * Extra keys that createOnDismissedIntent puts on the intent sent when a notification is
     * dismissed.
     */
    public final static String NOTIFICATION_DISMISSED_ID = "notification_dismissed_id";
    public final static String NOTIFICATION_DISMISSED_TYPE = "notification_dismissed_type";
    public final static String MENTION_CHANNEL_ID = "mention_channel_id";

    /**
     * Single shared parameter block: updateNotificationParams fills it and
     * createNotificationBuilder, addToActiveMap and postNotification read it, so those calls must
     * run in that order, each caller holding this block's lock from filling it to posting.
     */
    static final NotificationParams mNotificationParams = new NotificationParams();

    /**
     * Maps each type to the ids posted under it; addToActiveMap creates a type's set on first use,
     * and the cancel methods empty it.
     */
    public static ConcurrentHashMap<ENotificationType, Set<Integer>> mActiveNotificationsMap = new ConcurrentHashMap<ENotificationType, Set<Integer>>();
    /**
     * Builders kept per notification id; in this class entries are only removed, by
     * cancelNotifications(type, ...).
     */
    public static Map<Integer, NotificationCompat.Builder> mCachedBuilders = new HashMap<Integer, NotificationCompat.Builder>();
    /**
     * Wall-clock millis of the last successful post per id, written by postNotification and read
     * by cancelTime to hold back early cancels.
     */
    private static Map<Integer, Long> mNotificationLiveTimeMap = new HashMap<Integer, Long>();

    /**
     * Overwrites every field of the shared block from the arguments, then derives flags and
     * channelId from type; for example MissedCall gives CALL_HISTORY_CHANNEL_ID with
     * FLAG_AUTO_CANCEL | FLAG_SHOW_LIGHTS. channelId is not reset first, so a type with no case
     * keeps the previous caller's channel.
     */
    protected static void updateNotificationParams(int notificationId, int iconResId, String tickerText, String contentTitle,
                                                   String contentText, String secondaryText, int count, String intentAction, ENotificationType type, Bitmap avatar, boolean hasSound,
                                                   int priority, long startedTime) {
        mNotificationParams.now = startedTime;
        mNotificationParams.notificationID = notificationId;
        mNotificationParams.iconResId = iconResId;
        mNotificationParams.tickerText = tickerText;
        mNotificationParams.contentTitle = contentTitle;
        mNotificationParams.contentText = contentText;
        mNotificationParams.secondaryText = secondaryText;
        mNotificationParams.intentAction = intentAction;
        mNotificationParams.type = type;
        mNotificationParams.count = count;
        mNotificationParams.soundVibration = hasSound;
        mNotificationParams.priority = priority;
        mNotificationParams.avatar = avatar;
        // Types that set no flags below (Call and the IncomingCall types) post with none.
        mNotificationParams.flags = 0;
        switch (type) {
            case Ongoing:
                mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT;
                mNotificationParams.channelId = CONNECTIVITY_CHANNEL_ID;
                break;
            case Call:
                mNotificationParams.channelId = CALL_CHANNEL_ID;
                break;
            case IncomingCall:
                mNotificationParams.channelId = INCOMING_CALL_CHANNEL_ID;
                break;
            case IncomingCallSilent:
                mNotificationParams.channelId = INCOMING_CALL_SILENT_CHANNEL_ID;
                break;
            case IncomingCallWithoutHeadsUp:
                mNotificationParams.channelId = INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID;
                break;
            case IncomingCallSilentWithoutHeadsUp:
                mNotificationParams.channelId = INCOMING_CALL_SILENT_WITHOUT_HEADSUP_CHANNEL_ID;
                break;
            case MissedCall:
                mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                mNotificationParams.channelId = CALL_HISTORY_CHANNEL_ID;
                break;
            case VoiceMail:
                mNotificationParams.flags = Notification.FLAG_NO_CLEAR;
                mNotificationParams.channelId = VOICE_MAIL_CHANNEL_ID;
                break;
            case UnreadIM:
                mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                mNotificationParams.channelId = IM_CHANNEL_ID;
                break;
            // SMS and IM share the IM channel, just as RemoteDebug and RemoteSync share the
            // service messages channel but differ in flags (ongoing versus auto-cancel).
            case UnreadSMS:
                mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                mNotificationParams.channelId = IM_CHANNEL_ID;
                break;
            case RemoteDebug:
                mNotificationParams.flags = Notification.FLAG_ONGOING_EVENT;
                mNotificationParams.channelId = SERVICE_MESSAGES_CHANNEL_ID;
                break;
            case XmppSubscRequest:
                mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                mNotificationParams.channelId = REQUESTS_CHANNEL_ID;
                break;
            case RemoteSync:
                mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                mNotificationParams.channelId = SERVICE_MESSAGES_CHANNEL_ID;
                break;
            case CallReminder:
                mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL;
                mNotificationParams.channelId = REMINDERS_CHANNEL_ID;
                break;
            // Single and multiple transfers go to the same channel with the same flags.
            case FileTransfer:
            case FileTransferMultiple:
                mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                mNotificationParams.channelId = FILE_TRANSFER_CHANNEL_ID;
                break;
            case ChatRoom:
                mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                mNotificationParams.channelId = CHAT_ROOM_CHANNEL_ID;
                break;
            case Mention:
                mNotificationParams.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                mNotificationParams.channelId = MENTION_CHANNEL_ID;
                break;
            default:
                Log.e(TAG, "Notification type is unknown.");
                break;
        }
    }

    /**
     * Reads only the shared block, so it must run after updateNotificationParams and under the
     * same lock. It turns the flag bits into builder settings, adds LED lights when both the type
     * and the settings ask for them, and points the content intent at the main activity.
     */
    static NotificationCompat.Builder createNotificationBuilder(Context context, Controller controller) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, mNotificationParams.channelId);
        builder.setSmallIcon(mNotificationParams.iconResId);
        builder.setContentTitle(mNotificationParams.contentTitle);
        // The sub text is set only on Android N and later and only when secondaryText is
        // non-empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !TextUtils.isEmpty(mNotificationParams.secondaryText)) {
            builder.setSubText(mNotificationParams.secondaryText);
        }
        builder.setContentText(mNotificationParams.contentText);
        // Each flag bit becomes a boolean; for UnreadIM (AUTO_CANCEL | SHOW_LIGHTS) this gives
        // autoCancel true and ongoing false.
        builder.setAutoCancel(((mNotificationParams.flags & Notification.FLAG_AUTO_CANCEL)) > 0);
        builder.setOngoing(((mNotificationParams.flags & Notification.FLAG_ONGOING_EVENT)) > 0);

        // Keeps only the show-lights bit, so a nonzero value means the type asked for lights; Call
        // and the IncomingCall types have flags 0 and never get lights.
        int flags = mNotificationParams.flags & Notification.FLAG_SHOW_LIGHTS; // FLAG_SHOW_LIGHTS

        // default color
        int DEF_NOTIF_LIGHT = context.getResources().getColor(R.color.DefColorBrandDefault);

        String color;
        int lightOnms = 300;
        int lightOffms = 1000;

        color = controller.getSettingsCtrl().getEvents().getStr(ESetting.ColorBrandDefault);
        // The setting is parsed as hex through Long, so eight digits with a high alpha byte fit,
        // and the cast keeps the low 32 bits; "FF00FF00" becomes the negative int 0xFF00FF00. A
        // non-hex string throws NumberFormatException out of this method.
        if (color != null) {

            // showing LED notification requires colors with 0xFF as alfa channel value
            DEF_NOTIF_LIGHT = (int) Long.parseLong(color, 16);
        }

        // set LED notification
        if (controller.getSettingsCtrl().getEvents().getBool(ESetting.UseLEDNotifications)) {

            // Lights need both the UseLEDNotifications setting and the type's show-lights flag.
            if (flags > 0) {
                builder.setLights(DEF_NOTIF_LIGHT, lightOnms, lightOffms);
            }
        }

        /**
         * Build the intent that will get called upon notification selected
         */

        Intent intent = new Intent(context, ModuleClassFinder.instance.getMainActivityClass());
        intent.setAction(mNotificationParams.intentAction);
        // The notification id is the request code, so each id gets its own PendingIntent;
        // FLAG_CANCEL_CURRENT drops a matching earlier one before this one is created.
        PendingIntent pending = PendingIntent.getActivity(context, mNotificationParams.notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentIntent(pending);
        builder.setShowWhen(false);

        if (mNotificationParams.avatar != null) {
            builder.setLargeIcon(mNotificationParams.avatar);
        }

        return builder;
    }

    /**
     * Records the shared block's type and id, so it must follow updateNotificationParams for the
     * same notification; posting an id twice leaves one entry, because the set holds each id once.
     */
    public static void addToActiveMap() {
        Set<Integer> notificationSet = mActiveNotificationsMap.get(mNotificationParams.type);
        if (notificationSet == null) {
            notificationSet = new HashSet<>();
            mActiveNotificationsMap.put(mNotificationParams.type, notificationSet);
        }
        notificationSet.add(mNotificationParams.notificationID);
    }

    /**
     * Id ranges come from fixed offsets: conversation 42 gives 10042. They stay apart only while
     * source ids are below the gap to the next offset; conversation 5000 and file transfer 0 both
     * give 15000.
     */
    public static int generateNotificationId(Long conversationId) {
        return (int) (10000 + conversationId);
    }

    /**
     * File transfer ids start at 15000; transfer 7 gives 15007.
     */
    public static int generateFileTransferNotificationId(Long transferId) {
        return (int) (15000 + transferId);
    }

    /**
     * Chat room ids start at 20000; room 3 gives 20003.
     */
    public static int generateChatRoomNotificationId(Long chatRoomId) {
        return (int) (20000 + chatRoomId);
    }

    /**
     * Mention ids start at 30000.
     */
    public static int generateMentionNotificationId(Long transferId) {
        return (int) (30000 + transferId);
    }

    /**
     * Inverse of generateNotificationId: 10042 gives 42. It is only meaningful for ids made by
     * that generator.
     */
    public static Long getConversationIdByNotificationId(int notificationId) {
        return Long.valueOf(notificationId - 10000);
    }

    /**
     * Inverse of generateChatRoomNotificationId: 20003 gives 3.
     */
    public static Long getChatRoomIdByNotificationId(int notificationId) {
        return Long.valueOf(notificationId - 20000);
    }

    /**
     * Inverse of generateFileTransferNotificationId: 15007 gives 7.
     */
    public static Long getFileTransferIdByNotificationId(int notificationId) {
        return Long.valueOf(notificationId - 15000);
    }

    /**
     * Any failure while posting is logged, and the post time is recorded only after a
     * successful notify; returns whether the notification was posted.
     */
    public static boolean postNotification(int notificationId, Notification notification, NotificationManagerCompat mNm) {
        try {
            // The log line reads the type from the shared block; a null type throws here, inside
            // the try, and the method returns false without posting.
            Log.d(TAG, "Posting notification: " + mNotificationParams.type.name());
            mNm.notify(notificationId, notification);

            // The time is stored only after notify succeeds, so cancelTime measures from the last
            // successful post.
            mNotificationLiveTimeMap.put(notificationId, System.currentTimeMillis());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error posting notification", e);
            return false;
        }
    }

    /**
     * Returns at once; the cancel runs on the computation scheduler after cancelTime's delay. Even
     * a zero delay is asynchronous, so the notification is still shown when this returns, and a
     * failing cancel is only logged.
     */
    public static void cancelNotification(final int notificationId, final NotificationManagerCompat mNm) {
        Completable.timer(cancelTime(notificationId), TimeUnit.MILLISECONDS, Schedulers.computation())
                .subscribe(() -> {
                            try {
                                mNm.cancel(notificationId);
                            } catch (Exception e) {
                                Log.e(TAG, "Error canceling notification", e);
                                com.lanvino.common.util.Log.e("LOG_TAG", "Error canceling notification", e);
                            }
                        }, throwable -> {
                            // Errors from the timer itself are logged and nothing is cancelled.
                            Log.e(TAG, "Throwable " + throwable.getMessage());
                        }
                );
    }

    /**
     * Delay in millis that keeps a notification up for at least one second after its last post.
     * Posted 300 ms ago gives 700; posted 1500 ms ago gives max(0, -500) = 0; an id never posted
     * through postNotification gives 0.
     */
    private static long cancelTime(int notificationId) {
        Long startedTime = mNotificationLiveTimeMap.get(notificationId);
        if (startedTime != null) {
            return Math.max(0, 1000 - (System.currentTimeMillis() - startedTime));
        } else {
            return 0;
        }
    }

    /**
     * Acts only when the type already has a set in the map; otherwise even a shown id is not
     * cancelled. The id leaves the set at once, while the real cancel happens later.
     */
    public static void cancelNotifications(int notificationId, ENotificationType type, NotificationManagerCompat mNm) {
        if (mActiveNotificationsMap.containsKey(type)) {
            cancelNotification(notificationId, mNm);
            mActiveNotificationsMap.get(type).remove(notificationId);
        }
    }

    /**
     * Cancels every id recorded for the type and drops their cached builders. The key stays in the
     * map with an empty set.
     */
    public static void cancelNotifications(ENotificationType type, NotificationManagerCompat mNm) {
        if (mActiveNotificationsMap.containsKey(type)) {
            Set<Integer> notificationsSet = mActiveNotificationsMap.get(type);
            for (Integer id : notificationsSet) {

                cancelNotification(id, mNm);

                if (mCachedBuilders.containsKey(id)) {
                    mCachedBuilders.remove(id);
                }
            }
            // The set is cleared after the loop rather than by removing ids while iterating, which
            // would throw ConcurrentModificationException on a HashSet.
            notificationsSet.clear();
        }
    }

    /**
     * Cancels every recorded id of every type, then removes all keys; mCachedBuilders is left as
     * it is.
     */
    public static void cancelNotifications(NotificationManagerCompat mNm) {
        if (!mActiveNotificationsMap.isEmpty()) {
            for (Map.Entry<ENotificationType, Set<Integer>> entry : mActiveNotificationsMap.entrySet()) {
                ENotificationType type = entry.getKey();
                for (Integer id : mActiveNotificationsMap.get(type)) {
                    cancelNotification(id, mNm);
                }
            }
            mActiveNotificationsMap.clear();
        }
    }

    /**
     * Reads the global switch straight from Settings for the given context.
     */
    public static boolean checkNotificationsEnabled(Context context) {
        return Settings.get(context).getBool(ESetting.NotificationsEnabled);
    }

    /**
     * The intent goes to the service class with action NOTIFICATION_DISMISSED, carrying the id and
     * type. Type is cast to Parcelable, so ENotificationType must implement it or this throws
     * ClassCastException. With flags 0, an existing PendingIntent with the same request code and
     * intent is returned as is, keeping its earlier extras.
     */
    public static PendingIntent createOnDismissedIntent(Context context, int notificationId, ENotificationType type) {
        Intent intent = new Intent(context, ModuleClassFinder.instance.getServiceClass());
        intent.putExtra(NotificationHelper.NOTIFICATION_DISMISSED_ID, notificationId);
        intent.putExtra(NotificationHelper.NOTIFICATION_DISMISSED_TYPE, (Parcelable) type);
        intent.setAction("NOTIFICATION_DISMISSED");
        return PendingIntent.getService(context.getApplicationContext(), notificationId, intent, 0);
    }

    /**
     * Active call ids start at 8000; call 3 gives 8003. They stay clear of the incoming range only
     * while callId is below 1000.
     */
    public static int generateActiveCallNotificationId(int callId) {
        return callId + 8000;
    }

    /**
     * Incoming call ids start at 9000; call 3 gives 9003.
     */
    public static int generateIncomingCallNotificationId(int callId) {
        return callId + 9000;
    }
}

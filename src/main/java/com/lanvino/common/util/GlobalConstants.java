/*
 * Gathers the string keys, intent action names, notification action names and small numeric codes
 * that separate parts of the app share through intents, bundles, notifications and widgets, plus
 * one nested enum of contact filter modes. It has no methods and no logic. A sender and a receiver
 * agree only because both refer to the same field, so at run time the quoted string or number must
 * match, not the field name. Most fields are static final, but a few are only static: they are
 * shared mutable state that any code may reassign and every reader then sees.
 */
package com.lanvino.common.util;

/**
 * Some global constants
 *
 */
public class GlobalConstants {

    /**
     * -1 marks "nothing selected". The field is not final, so its value is read at run time rather
     * than copied into callers when they are compiled.
     */
    public static int ITEM_NOT_SELECTED_ID = -1;

    /**
     * As a static final int set to a literal, 64 is copied into every caller when it is compiled,
     * so a changed bound takes effect only in code that is rebuilt.
     */
    public static final int PRESENCE_MAX_NOTE = 64;

    /**
     * The value here equals the field name, as with most keys below. Renaming the field is
     * harmless, but editing the quoted text changes the string that a receiver compares against.
     */
    public static final String COMMAND_SHUT_DOWN = "COMMAND_SHUT_DOWN";

    /**
     * The ten CALL_ACT_ORIGIN_ strings that follow share one prefix and are all distinct, so
     * String.equals tells any one of them from the others.
     */
    public static final String CALL_ACTIVITY_ORIGIN = "CALL_ACTIVITY_ORIGIN";
    public static final String CALL_ACT_ORIGIN_FAKE_CALL = "CALL_ACT_ORIGIN_FAKE_CALL";
    public static final String CALL_ACT_ORIGIN_STATE_CHANGED = "CALL_ACT_ORIGIN_STATE_CHANGED";
    public static final String CALL_ACT_ORIGIN_QUICK_START = "CALL_ACT_ORIGIN_QUICK_START";
    public static final String CALL_ACT_ORIGIN_PERMISSION = "CALL_ACT_ORIGIN_PERMISSION";
    public static final String CALL_ACT_ORIGIN_DIALER_PREFIX = "CALL_ACT_ORIGIN_DIALER_PREFIX";
    public static final String CALL_ACT_ORIGIN_DIALER_ACC_CHOOSER = "CALL_ACT_ORIGIN_DIALER_ACC_CHOOSER";
    public static final String CALL_ACT_ORIGIN_DIALER_CALL = "CALL_ACT_ORIGIN_DIALER_CALL";
    public static final String CALL_ACT_ORIGIN_NAVIGATION = "CALL_ACT_ORIGIN_NAVIGATION";
    public static final String CALL_ACT_ORIGIN_FORCE_CALL_UI = "CALL_ACT_ORIGIN_FORCE_CALL_UI";
    public static final String CALL_ACT_ORIGIN_INCOMING_NEED = "CALL_ACT_ORIGIN_INCOMING_NEED";

    public static final String CALL_ACT_CALL_STATS = "CALL_ACT_CALL_STATS";

    public static final String KEY_BUDDY_ID = "KEY_BUDDY_ID";
    /**
     * Some keys hold a value that differs from their name. KEY_BUDDY_IDS holds BUDDY_IDS,
     * KEY_CHAT_ROOM_ID holds CHAT_ROOM and KEY_CHAT_ACCOUNT holds KEY_ACCOUNT. Code that reads an
     * extra by a literal string must use the value, not the field name.
     */
    public static final String KEY_BUDDY_IDS = "BUDDY_IDS";
    public static final String REQUEST_BUDDY_ID = "REQUEST_BUDDY_ID";
    public static final String KEY_CHAT_ROOM_ID = "CHAT_ROOM";
    public static final String KEY_CHAT_USERNAME = "CHAT_USERNAME";
    public static final String KEY_CHAT_PASSWORD = "CHAT_PASSWORD";
    public static final String KEY_CHAT_SMS_CONTACT_IDS = "SMS_CONTACT_IDS";
    public static final String KEY_CHAT_SMS_NUMBERS = "SMS_NUMBERS";
    public static final String KEY_CHAT_RAW_SMS_NUMBERS = "RAW_SMS_NUMBERS";
    public static final String KEY_CHAT_ACCOUNT = "KEY_ACCOUNT";
    public static final String KEY_CHAT_INPUT_TEXT = "INPUT_TEXT";
    public static final String KEY_CHAT_PROXY = "CHAT_PROXY";
    public static final String KEY_CHAT_JID = "CHAT_JID";
    public static final String KEY_CHAT_PORT = "CHAT_PORT";
    public static final String KEY_CHAT_DOMAIN = "CHAT_DOMAIN";
    public static final String KEY_IMAGES_TO_SEND = "IMAGES_TO_SEND";
    public static final String KEY_FILES_TO_SEND = "FILES_TO_SEND";
    public static final String KEY_CONVERSATION_TYPE = "CONVERSATION_TYPE";
    public static final String KEY_CONVERSATION_ID = "CONVERSATION_ID";
    public static final String KEY_CONTACT_TYPE = "CONTACT_TYPE";
    public static final String KEY_CONTACT_SUB_TYPE = "CONTACT_SUB_TYPE";
    public static final String KEY_CONTACT_ID = "CONTACT_ID";
    public static final String KEY_SENDER_NAME = "SENDER_NAME";
    public static final String FAVORITE_DATA_ID = "FAVORITE_DATA_ID";
    public static final String SHOW_TOAST_KEY = "SHOW_TOAST_KEY";


    public static final String FRIEND_ACCOUNT_ID = "FRIEND_ACCOUNT_ID";
    public static final String FRIEND_NAME = "FRIEND_NAME";
    public static final String FRIEND_SIP = "FRIEND_SIP";
    public static final String FRIEND_KEY = "FRIEND_KEY";
    public static final String FRIEND_TYPE = "FRIEND_TYPE";

    /**
     * SIP and XMPP are uppercase and String.equals is case-sensitive, so a subtype stored as "sip"
     * matches neither.
     */
    public static final String BUDDY_SUBTYPE_SIP = "SIP";

    public static final String BUDDY_SUBTYPE_XMPP = "XMPP";

    public static final String FORCE_GO_UP = "FORCE_GO_UP";
    public static final String DATA_COLLECTION_FROM_MAIN_COORDINATOR = "DATA_COLLECTION_FROM_MAIN_COORDINATOR";

	public static final String INTENT_ACTION_SHOW_CALL_STATISTICS = "INTENT_ACTION_SHOW_CALL_STATISTICS";
    public static final String INTENT_ACTION_SHOW_HELP = "INTENT_ACTION_SHOW_HELP";


    /**
     * An activity receives an implicit intent with this action only if one of its intent filters
     * declares exactly this string.
     */
    public static final String INTENT_ACTION_CALL_BRANDED = "com.lanvino.voip.action.CALL";

    /**
     * This differs from the action above only by the _NATIVE_PROMPT suffix, so the two are
     * separate actions, and each needs its own filter entry.
     */
    public static final String INTENT_ACTION_CALL_BRANDED_NATIVE = "com.lanvino.voip.action.CALL_NATIVE_PROMPT";

    /**
     * Intent action to start Bria Phone Dialer
     */
    public static final String INTENT_ACTION_PHONE_TAB = "com.lanvino.voip.action.PHONE_TAB";

    /**
     * Intent action to start Bria Start chat activity.
     */
    public static final String INTENT_ACTION_START_CHAT = "com.lanvino.voip.action.START_CHAT";

    public static final String INTENT_ACTION_DECLINE_REMINDER = "com.lanvino.voip.action.DECLINE_REMINDER";

    /**
     * EXTRA_KEY_APP_EXIT holds DOZE_MODE_EXIT, a value that follows the doze-mode key beside it
     * rather than its own name.
     */
    public static final String EXTRA_KEY_APP_EXIT = "DOZE_MODE_EXIT";
    public static final String EXTRA_KEY_DOZE_MODE_SETTINGS = "DOZE_MODE_SETTINGS";
    public static final String DIRECT_BOOT_MODE = "DIRECT_BOOT_MODE";

    /**
     * This is the platform's battery-optimization settings action, the value of
     * Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, so an intent with it opens a system
     * screen and not one of the app's own.
     */
    public static final String INTENT_ACTION_DOZE_MODE_SETTINGS = "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS";
    /**
     * Intent action to put a call
     */
    public static final String INTENT_ACTION_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";

    public static final String NOTIFICATION_DISMISSED = "NOTIFICATION_DISMISSED";

    /**
     * These call-log ids are negative numbers kept as strings, so they compare by String.equals
     * against the stored text: "-3" does not equal "-03". The ids -3, -4, -5 and -6 below are all
     * distinct.
     */
    public static final String CALL_LOG_GENBAND_FRIEND_ID = "-3";
    public static final String CALL_LOG_LDAP_CONTACT = "-4";
    public static final String CALL_LOG_XMPP_BUDDY_ID = "-5";

    /**
     * Call-log id for VCCS conferences
     */
    public static final String CALL_LOG_VCCS_CONFERENCE = "-6";

    /**
     * Genband presence modes
     */
    public static int GENBAND_PRESENCE_MODE_DEFAULT = 0; // Default
    /**
     * The three presence-mode fields are not final, so they are not compile-time constants and
     * cannot serve as case labels in a switch. Their values 0, 100 and 101 are all distinct.
     */
    public static int GENBAND_PRESENCE_MODE_TELEFONICA = 100; // Mode that restricts status setting
    public static int GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE = 101 ; // Mode that supports multiple presence

    /**
     * Name of the filter that Good Dynamics uses for intents.
     */
    public static final String GOOD_INTENT_FILTER = "GdAuthIntent";

    /**
     * The network-type codes from here on are plain ints and all distinct (3, 4, 5, 6, 8, 9, 10,
     * 12, 13, 14, 15). Comparisons use their numeric values, so the order in which they are
     * declared has no effect.
     */
    public static final int EHRPD = 14;

    public static final int CDMA = 4;

    public static final int EVDO_0 = 5;

    public static final int EVDO_A = 6;

    public static final int EVDO_B = 12;

    public static final int HSDPA = 8;

    public static final int HSPA = 10;

    public static final int HSPA_PLUS = 15;

    public static final int HSUPA = 9;

    public static final int LTE = 13;

    public static final int UMTS = 3;

    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

	/**
	 * Each callback token is a lowercase word wrapped in percent signs. A case-sensitive String
	 * search such as contains or replace finds only this exact form, so "%CallBackUserId%" would
	 * not match.
	 */
	public static final String CallBackRemoteNumber = "%callbackremotenumber%";
	public static final String CallBackLocalNumber = "%callbacklocalnumber%";
	public static final String CallBackUserId = "%callbackuserid%";
	public static final String CallBackPassword = "%callbackpassword%";
	public static final String CallBackServiceId = "%callbackserviceid%";

    /**
     * 160 is the length of a single standard SMS in the GSM 7-bit alphabet. Longer text does not
     * fit one message.
     */
    public static final int SMS_MAX_MESSAGE = 160;

    /**
     * This count is inlined into callers at compile time like any static final int literal, so
     * every user must be rebuilt to see a new value.
     */
    public static final int REMOTE_SYNC_COUNT = 50;

    /**
     * Start of range for SIP port numbers.
     */
    public static final int SIP_PORT_RANGE_START = 0;

    /**
     * End of range for SIP port numbers.
     */
    public static final int SIP_PORT_RANGE_END = 65535;

    /**
     * Start of range for RTP port numbers.
     */
    public static final int RTP_PORT_RANGE_START = 0;

    /**
     * End of range for RTP port numbers.
     */
    public static final int RTP_PORT_RANGE_END = 65535;

    /**
     * At 1000 this bound is far above SMS_MAX_MESSAGE's 160. A 500-character message passes this
     * check but exceeds the SMS one.
     */
    public static final int MAX_IM_MESSAGE_LENGTH = 1000;

    public static final String EXTRA_SEND_SMS_TO = "SEND_SMS_TO";
	public static final String EXTRA_SEND_SMS_FROM = "SEND_SMS_FROM";
    /**
     * Constant for KEY that identifies the intent source.
     */
    public static final String EXTRA_INTENT_SOURCE = "EXTRA_INTENT_SOURCE";

    /** Intent extra that identifies source in call.
     * Use to identify if call activity should clear missed call notification
     */
    public static final String EXTRA_CLEAR_MISSED_CALL_NOTIFICATION = "CLEAR_MISSED_CALL_NOTIFICATION";

    /**
     * Intent extra that provides the account id.
     */
    public static final String EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";

    /**
     * Intent extra that identifies the remote address to call.
     */
    public static final String EXTRA_REMOTE_ADDRESS = "EXTRA_REMOTE_ADDRESS";

    public static final String COLORING_NO_RECOLOR = "NO_RECOLOR";

    public static final String EXTRA_ROOM_ID = "EXTRA_ROOM_ID";

    /**
     * Like the other com.lanvino.voip.action values, this is fully qualified, unlike the short
     * uppercase actions such as INTENT_ACTION_CALL_HEAD_CLICKED.
     */
    public static final String INTENT_ACTION_ACTIVE_CALL = "com.lanvino.voip.action.ACTIVE_CALL";

    public static final String INTENT_ACTION_CALL_HEAD_CLICKED = "INTENT_ACTION_CALL_HEAD_CLICKED";

    /**
     * References to this constant compile with a deprecation warning, but the string itself still
     * matches as before.
     */
    @Deprecated
    public static final String INTENT_ACTION_INCOMING_CALL = "INTENT_ACTION_INCOMING_CALL";

    public static final String ACTIVATION_CODE_QUERY_KEY = "activationCode";

    /**
     * USERNAME_QUERY_KEY and PASSWORD_QUERY_KEY, like activationCode above them, are URI query
     * parameter names. Uri.getQueryParameter matches them case-sensitively, so "username" and
     * "Username" are different keys.
     */
    public static final String USERNAME_QUERY_KEY = "username";
	public static final String PASSWORD_QUERY_KEY = "password";

	/**
	 * This login address is a compile-time constant, so pointing at another endpoint means
	 * changing the code, not a setting.
	 */
	public static final String CP_PROVISIONING_LOGIN_URL = "https://provisioning.example/login";

	public static final String INTENT_ACTION_SHOW_CONTACT = "INTENT_ACTION_SHOW_CONTACT";

	public static final String INTENT_ACTION_SHOW_ACCOUNTS = "INTENT_ACTION_SHOW_ACCOUNTS";

	/**
	 * The value reads INTENT_ACTION_DO_NOT_RESTORE_STATE, although the field is named as an extra.
	 * Literal lookups must use the value.
	 */
	public static final String INTENT_EXTRA_DO_NOT_RESTORE_STATE = "INTENT_ACTION_DO_NOT_RESTORE_STATE";

	public static final String DIRECTORY_LIST_INDEX = "DIRECTORY_LIST_INDEX";
	
	/**
	 * The key is the short lowercase word "tab", unlike the uppercase keys around it, so it must
	 * be used exactly in that form.
	 */
	public static final String EXTRA_KEY_NOTIFICATION_TAB = "tab";

	/**
	 * Several notification strings differ from their names. INTENT_NOTIFICATION_MISSED_CALL holds
	 * NOTIFICATION_VOIP_MISSED_CALL, and INTENT_NOTIFICATION_REMOTE_SYNC holds
	 * NOTIFICATION_REMOTE_SYNC_IM.
	 */
	public static final String INTENT_NOTIFICATION_MISSED_CALL = "NOTIFICATION_VOIP_MISSED_CALL";
    public static final String INTENT_NOTIFICATION_UNREAD_SMS = "NOTIFICATION_UNREAD_SMS";
    public static final String INTENT_NOTIFICATION_UNREAD_IM = "NOTIFICATION_UNREAD_IM";
    public static final String INTENT_NOTIFICATION_VOICE_MAIL = "NOTIFICATION_VOIP_VOICE_MAIL";
	public static final String INTENT_NOTIFICATION_REMOTE_SYNC = "NOTIFICATION_REMOTE_SYNC_IM";
    public static final String INTENT_NOTIFICATION_STATUS_TEMPORARY = "NOTIFICATION_STATUS_TEMPORARY";
    public static final String INTENT_NOTIFICATION_FILE_TRANSFER = "INTENT_NOTIFICATION_FILE_TRANSFER";
    public static final String INTENT_NOTIFICATION_NEW_BUDDY_REQUEST = "NOTIFICATION_NEW_BUDDY_REQUEST";
    public static final String INTENT_NOTIFICATION_HELP_DESK_ASSISTANT = "NOTIFICATION_HDA";
	public static final String INTENT_NOTIFICATION_REGISTERED_ACCOUNT = "NOTIFICATION_REGISTERED_ACCOUNT";
	public static final String INTENT_NOTIFICATION_UNREGISTERED_ACCOUNT = "NOTIFICATION_UNREGISTERED_ACCOUNT";
	public static final String INTENT_NOTIFICATION_UNREAD_CHAT_ROOM =  "INTENT_NOTIFICATION_UNREAD_CHAT_ROOM";
    /**
     * COLLAB_PIN_ENTRY_NO_RESULT holds PIN_ENTRY_RESULT, without the NO.
     */
    public static final String COLLAB_PIN_ENTRY_NO_RESULT = "PIN_ENTRY_RESULT";
	public static final String COLLABORATION_CALL_ORIGIN = "COLLABORATION_CALL_ORIGIN";
    public static final String INTENT_DND_STATE_CHANGED = "DND_STATE_CHANGED";

    /**
     * The value is written in hexadecimal but is an ordinary int, so it compares equal to the same
     * number written in decimal.
     */
    public static final int COORDINATED_PUSH_SHUTTING_DOWN = 0xCE0003;

    // notification constants
    public static final String NOTIFICATION_SNOOZE_IM_TEXT_EXTRA = "NOTIFICATION_SNOOZE_IM_TEXT_EXTRA";
    /**
     * This value and NOTIFICATION_KEY_TEXT_REPLY are lowercase, while the other notification
     * strings are uppercase. Action and key matching is case-sensitive, so each must be used
     * exactly as written.
     */
    public static final String NOTIFICATION_UNREAD_IM_ACTION = "notification_unread_im_action";
    public static final String NOTIFICATION_ANSWER_CALL = "NOTIFICATION_ANSWER_CALL";
    public static final String NOTIFICATION_DECLINE_CALL = "NOTIFICATION_DECLINE_CALL";
    public static final String NOTIFICATION_SNOOZE = "NOTIFICATION_SNOOZE";
    public static final String NOTIFICATION_REPLY_ACTION = "NOTIFICATION_REPLY_ACTION";
    public static final String NOTIFICATION_SNOOZE_EXTRA = "NOTIFICATION_SNOOZE_EXTRA";
    public static final String NOTIFICATION_EXTRA_IM_SESSION_KEY = "NOTIFICATION_EXTRA_IM_SESSION_KEY";
    public static final String NOTIFICATION_EXTRA_MESSAGES_IDS = "NOTIFICATION_EXTRA_MESSAGES_IDS";
    public static final String NOTIFICATION_EXTRA_CONVERSATION_ID = "NOTIFICATION_EXTRA_CONVERSATION_ID";
    public static final String NOTIFICATION_FILE_TRANSFER_ID_EXTRA = "NOTIFICATION_FILE_TRANSFER_ID_EXTRA";
    public static final String NOTIFICATION_ACCEPT_FILE_TRANSFER = "NOTIFICATION_ACCEPT_FILE_TRANSFER";
    public static final String NOTIFICATION_DECLINE_FILE_TRANSFER = "NOTIFICATION_DECLINE_FILE_TRANSFER";
    public static final String NOTIFICATION_ANSWER_CALL_ID_EXTRA = "NOTIFICATION_ANSWER_CALL_ID_EXTRA";
    public static final String NOTIFICATION_DECLINE_CALL_ID_EXTRA = "NOTIFICATION_DECLINE_CALL_ID_EXTRA";
    public static final String NOTIFICATION_VIEW_IM_EXTRA = "NOTIFICATION_VIEW_IM_EXTRA";
    public static final String NOTIFICATION_MARK_AS_READ = "NOTIFICATION_MARK_AS_READ";
    public static final String NOTIFICATION_MARK_AS_READ_EXTRA = "NOTIFICATION_MARK_AS_READ_EXTRA";
    public static final String NOTIFICATION_KEY_CALL_BACK = "NOTIFICATION_KEY_CALL_BACK";
    public static final String NOTIFICATION_GROUP_IM = "NOTIFICATION_GROUP_IM";
    public static final String NOTIFICATION_GROUP_SMS = "NOTIFICATION_GROUP_SMS";
    public static final String NOTIFICATION_GROUP_CHAT_ROOM = "NOTIFICATION_GROUP_CHAT_ROOM";

    public static final String NOTIFICATION_KEY_TEXT_REPLY = "notification_key_text_reply";
    /**
     * "Sip" here is mixed case, while BUDDY_SUBTYPE_SIP is "SIP", so the two are not equal under
     * String.equals.
     */
    public static final String CONTACT_EXT_LABEL = "Sip";
    /**
     * Request codes 524 and 523 are distinct and fit in 16 bits, so the code alone matches a
     * returned result to the voice-input request that produced it.
     */
    public static final int INTENT_CODE_VOICE_INPUT_IM = 524;
    public static final int INTENT_CODE_VOICE_INPUT_SMS = 523;
    public static final int ONBOARDING_REQUEST_TIME_OUT = 60000; //one minute timeout

    /**
     * This field is not final, so the text can be reassigned at run time, and every reader sees
     * the new value. It is a literal English string, not a localized resource.
     */
    public static String TELEFONICA_DND_TEXT = "Do Not Disturb";

    /**
     * The call-recording codes run from 2 to 5 and each is distinct. There is no 0 or 1, so an int
     * left at its default of 0 matches none of them.
     */
    public static final int CALL_RECORDING_STATE_CHANGED = 2;
    public static final int CALL_RECORDING_FROM_CALL_COMMAND = 3;
    public static final int CALL_RECORDING_FROM_AUTO = 4;
    public static final int CALL_RECORDING_WITH_PERMISSION = 5;
    public static final String UNKNOWN_ACC = "unknownAcc";

    /**
     * Supported contacts search filter modes
     */
    public enum EContactsFilterType {
        /**
         * The declaration order fixes each constant's ordinal(), from UNKNOWN at 0 to the last at
         * 8. Inserting a constant in the middle shifts the ordinal of every constant after it.
         */
        UNKNOWN,
        TEAM,
        CONTACTS,
        BUDDIES,
        FRIENDS,
        DIRECTORY,
        FAVORITES,
        LDAP,
        BROADWORKS,
    }

    // Smart phone widget actions start
    public static final String ACTION_WIDGET_SMP_PHONE = "ACTION_WIDGET_SMP_PHONE";
    /**
     * Each smart-phone widget action repeats a plain widget action's string with an extra SMP_
     * part, so no action in one set equals any action in the other.
     */
    public static final String ACTION_WIDGET_SMP_CALL_LOG = "ACTION_WIDGET_SMP_CALL_LOG";
    public static final String ACTION_WIDGET_SMP_IM = "ACTION_WIDGET_SMP_IM";
    public static final String ACTION_WIDGET_SMP_CONTACTS = "ACTION_WIDGET_SMP_CONTACTS";
    public static final String ACTION_WIDGET_SMP_SETTINGS = "ACTION_WIDGET_SMP_SETTINGS";
    public static final String ACTION_WIDGET_SMP_SETTINGS_CHANGED = "ACTION_WIDGET_SMP_SETTINGS_CHANGED";
    public static final String ACTION_WIDGET_SMP_UPDATE_AT_START = "ACTION_WIDGET_SMP_UPDATE_AT_START";
    // Smart phone widget actions end

    // Widget actions start
    public static final String ACTION_WIDGET_PHONE = "ACTION_WIDGET_PHONE";
    /**
     * The plain widget set also has ACTION_WIDGET_CALLMONITOR and ACTION_WIDGET_PROBA, which have
     * no SMP_ counterpart.
     */
    public static final String ACTION_WIDGET_CALL_LOG = "ACTION_WIDGET_CALL_LOG";
    public static final String ACTION_WIDGET_IM = "ACTION_WIDGET_IM";
    public static final String ACTION_WIDGET_CONTACTS = "ACTION_WIDGET_CONTACTS";
    public static final String ACTION_WIDGET_SETTINGS = "ACTION_WIDGET_SETTINGS";
    public static final String ACTION_WIDGET_SETTINGS_CHANGED = "ACTION_WIDGET_SETTINGS_CHANGED";
    public static final String ACTION_WIDGET_UPDATE_AT_START = "ACTION_WIDGET_UPDATE_AT_START";
    public static final String ACTION_WIDGET_CALLMONITOR = "ACTION_WIDGET_CALLMONITOR";
    public static final String ACTION_WIDGET_PROBA = "ACTION_WIDGET_PROBA";
    public static final String FAST_SHORTCUT_ACTION_CALL = "FAST_SHORTCUT_ACTION_CALL";
    public static final String FAST_SHORTCUT_ACTION_MESSAGE = "FAST_SHORTCUT_ACTION_MESSAGE";
    public static final String ACTION_SEND_IM = "ACTION_SEND_IM";
    public static final String ACTION_SEND_SMS = "ACTION_SEND_SMS";

    // Widget actions end

}

/*
 * Sends business-intelligence analytics events through the SDK's BI events API from one shared
 * instance. initializeBIEvent stores the context and runs doInitialize, which does its work only
 * when the FeatureBusinessIntel setting is on: it creates a handle, configures it from settings,
 * enables it and starts observing two settings. The server-info callback stores the DRUID, sends
 * the hello event, sets mInitialized and reports the opt-in state; the hello event also starts a
 * fixed-rate timer that sends pings through onTimeout. Report methods build a header with
 * createHeader and a list of typed pairs with createBIPair, then hand both to post, while
 * reportBIEvent queues bundles until the DRUID is known. closeBIEvent sends a goodbye event, tears
 * down the handle and the timer, and resets the state.
 */
package com.lanvino.common.analytics;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.util.CpcExceptionHandler;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;
import com.counterpath.sdk.CpBIEventsApi;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.CpBIEventsHandler;
import com.counterpath.sdk.pb.Bievents;
import com.counterpath.sdk.pb.Bievents.BIEventHeader;
import com.counterpath.sdk.pb.Bievents.BIPair;
import com.counterpath.sdk.pb.Bievents.BIValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import static com.lanvino.common.controller.settings.ESetting.BIServerUrl;
import static com.lanvino.common.controller.settings.ESetting.BISource;
import static com.lanvino.common.controller.settings.ESetting.EnableBiometricAuthentication;
import static com.lanvino.common.controller.settings.ESetting.FeatureBusinessIntel;
import static com.lanvino.common.controller.settings.ESetting.ShareAnonymousUsageData;
import static com.counterpath.sdk.pb.Bievents.BIValueType.BIValueType_bool;
import static com.counterpath.sdk.pb.Bievents.BIValueType.BIValueType_int;
import static com.counterpath.sdk.pb.Bievents.BIValueType.BIValueType_string;

public class BIAnalytics implements ITimerTask, ISettingsObserver {

    /**
     * Guards singleton creation and the request queue, and serialises the building and posting of
     * events across threads such as the ping timer's.
     */
    private static final Object mBIEventLock =  new Object();

    // Credentials checked by the BI server
    private final static String AUTH_USER = "<BI_AUTH_USER>";
    private final static String AUTH_PASS = "<BI_AUTH_PASS>";
    
    /**
     * Fixed context and group values that createHeader writes into every event header.
     */
    private final static int BIEVENT_CONTEXT = 1000;
    private final static int BIEVENT_GROUP = 2000;

    public final static String DIAL_FROM_CALL_LOG_LISTING = "dial-from-CallLog-listing";

    /**
     * String forms of booleans, used where a body carries a flag as a string pair instead of a
     * typed bool pair.
     */
    private final static String FALSE = "false";
    private final static String TRUE = "true";
    private final static String ACTIVE = "ACTIVE";
    private final static String INACTIVE = "INACTIVE";
    
    // Scheduled CLPNG send after the DRUID has arrived.
    private final static int PING_PERIOD = 300000;  // 5 minutes
    /**
     * Delay before the first ping after the hello event; the ping then repeats every PING_PERIOD
     * milliseconds.
     */
    private final static int PING_DELAY = 10000;  // 10 seconds

    private CpBIEventsApi mBIEventApi;
    /**
     * Handle returned by Create and passed to every API call; it exists only after doInitialize
     * ran with the feature enabled.
     */
    private int mBIEventHandle;
    /**
     * Set true only in onServerInfo and reset in closeBIEvent; most report methods post nothing
     * while it is false.
     */
    private boolean mInitialized;

    private ISettingsCtrlActions mSettingsCtrl;

    /**
     * Empty until the server info arrives; it is sent in the hello, ping and goodbye events, and
     * reportBIEvent treats an empty value as not ready.
     */
    private String mDruid = "";

    /**
     * Created lazily by reportBIEvent; mHasPendingQueue marks that it holds entries still to be
     * sent.
     */
    private List<PendingBiRequest> mRequestQueue;
    private boolean mHasPendingQueue;

    /**
     * Read from the BISource setting in doInitialize and copied into every header.
     */
    private String mBISource; 

    /**
     * Held weakly so the singleton does not keep the context alive; get() returns null once the
     * context has been collected.
     */
    private WeakReference<Context> mContext;

    /**
     * Single shared instance, created by get or initializeBIEvent.
     */
    private static BIAnalytics mInstance;
    
    private static final int PUSH_MODE_LEGACY = 1;
    private static final int PUSH_MODE_PUBLIC = 2;

    /**
     * Values accepted by reportProvisioningState; any other value is reported as FAILURE.
     */
    public static final int PROVISIONING_LOGGED_IN = 0;
    public static final int PROVISIONING_LOGGED_OUT = 1;
    public static final int PROVISIONING_ERROR = 2;
    
    /**
     * Registered in doInitialize; only the server-info callback does any work, and the error
     * callbacks ignore their events.
     */
    private CpBIEventsHandler mBiEventHandler = new CpBIEventsHandler.BIEventsHandlerAdapter() {
        @Override
        public void onServerInfo(CpBIEventsApi api, Bievents.onServerInfoEvent event) {
            // Stored first so that the hello event sent next carries the identifier.
            mDruid = event.getDruId();
            
            reportCLHEL();  // send once CLHEL after we got DRUID
            
            // Set before reportBIReportStatus, which returns early while mInitialized is false.
            mInitialized = true;
            reportBIReportStatus(mSettingsCtrl.getBool(ShareAnonymousUsageData));
        }

        @Override
        public void onError(CpBIEventsApi api, Bievents.onErrorEvent event) {
        }

        @Override
        public void onEventFailure(CpBIEventsApi api, Bievents.onPostFailureEvent event) {
        }
    };

    
    /**
     * Settings this instance watches; onSettingsChanged sends an opt-in event when either of them
     * changes.
     */
    final private Set<ESetting> mObservedSettings = EnumSet.of(
    		ShareAnonymousUsageData, EnableBiometricAuthentication);

    
    /**
     * Lazily creates the instance with double-checked locking; it does not configure it, so report
     * methods still depend on doInitialize having run.
     */
    public static BIAnalytics get() {
    	if (mInstance == null) {
    		synchronized (mBIEventLock) {
    	        if (mInstance == null) {
    	        	mInstance = new BIAnalytics();
    	        }
    		}
    	}
    	return mInstance;
    }
    
    /**
     * Creates the instance if needed, then replaces its context before calling doInitialize, which
     * reads the context for the cache directory.
     */
    public static void initializeBIEvent(Context context, SipPhoneAndroid lib, ISettingsCtrlActions settingsCtrl)
    {
        if (mInstance == null) {
            synchronized (mBIEventLock) {
                if (mInstance == null) {
                    mInstance = new BIAnalytics();
                }
            } 
        }
        mInstance.mContext = new WeakReference<Context>(context);
        mInstance.doInitialize(lib, settingsCtrl);
    }

    /**
     * Runs under the lock: it stores the settings controller, creates and configures the handle,
     * purges the cache, enables sending and only then attaches the settings observer.
     */
    public void doInitialize(SipPhoneAndroid lib, ISettingsCtrlActions settingsCtrl)
    {
        synchronized (mBIEventLock)
        {
            mSettingsCtrl = settingsCtrl;
            // With the feature off, it returns before any API object or handle is created, and
            // report methods that test the same flag also return early.
            if (!mSettingsCtrl.getBool(FeatureBusinessIntel))
            	return;
            
            // create BI event sender
            mBIEventApi = CpBIEventsApi.get(lib);  /* Wrap an existing SipPhoneAndroid */
            // A new handle is created on each call that passes the feature check.
            mBIEventHandle = mBIEventApi.Create();
            
            mBIEventApi.addHandler(mBiEventHandler);

            // Server URL and source field are read from settings
            String biUrl = mSettingsCtrl.getStr(BIServerUrl);
            mBISource = mSettingsCtrl.getStr(BISource);

        	Bievents.BIEventsSettings biSettings = new Bievents.BIEventsSettings();
            biSettings.setServerLocationURL(biUrl);
            biSettings.setAuthUser(AUTH_USER);
            biSettings.setAuthPass(AUTH_PASS);
            biSettings.setHttpAuthUser("");  // http authentication
            biSettings.setHttpAuthPasswd("");
            biSettings.setStrettoUserNameOrID("");
    		// The cache lives in the app's private files directory, so the context must still be
    		// reachable at this point.
    		biSettings.setCacheDirectory(mContext.get().getFilesDir().getAbsolutePath());
            
        	mBIEventApi.ConfigureSettings(mBIEventHandle, biSettings);
        	
        	// Called after ConfigureSettings and before Enable, so it acts on the handle that has
        	// just been configured.
        	mBIEventApi.PurgeCache(mBIEventHandle);
        	
        	mBIEventApi.Enable(mBIEventHandle);
            
            // Attached last so a settings change can only reach onSettingsChanged after the handle
            // is enabled.
            mSettingsCtrl.attachObserver(this, mObservedSettings);
        }
    }
    

    /**
     * Sends a goodbye event and then undoes doInitialize; it does nothing when the feature flag is
     * off.
     */
    public void closeBIEvent() {

        synchronized (mBIEventLock) {
            if (!mSettingsCtrl.getBool(FeatureBusinessIntel))
            	return;

            Bundle bodyBundle = new Bundle();
            bodyBundle.putString("druid", mDruid);
            bodyBundle.putLong("timestamp", System.currentTimeMillis());
            // Posted before Disable and Destroy, because post needs a live handle; report also
            // needs the timestamp key set above.
            report("CLBYE", bodyBundle);
            mSettingsCtrl.detachObserver(this);
            mBIEventApi.Disable(mBIEventHandle);
            mBIEventApi.Destroy(mBIEventHandle);
            // Clearing these makes canReportBI false and makes reportBIEvent queue again, until a
            // new server-info callback arrives.
            mInitialized = false;
            mDruid = "";
            
            // A cancelled java.util.Timer cannot be scheduled again, so the field is nulled and
            // reportCLHEL creates a fresh timer on the next hello.
            if (mPingTimer != null)  mPingTimer.cancel();
            mPingTimer = null;
            mAutoSendPingTask = null;
        }
    }

    /**
     * Creates a header with default values for the given event type and time.
     */
    public  Bievents.BIEventHeader createHeader(String type, long timeInMillSecond) {

        Bievents.BIEventHeader header = new Bievents.BIEventHeader();

        // One free-style label, attached to every event header.
        String[] labels = new String[1];  // a pool of free style tags
        labels[0] = "Android Bria Mobile";

        header.setContext(BIEVENT_CONTEXT);
        header.setGroup(BIEVENT_GROUP);
        header.setSource(mBISource);
        header.setType(type);
        // Time comes from the caller, so reportBIEvent can keep the time at which a queued event
        // was requested.
        header.setMillisSinceEpoch(timeInMillSecond);  // time stamp
        header.setSummary("");
        header.setLabels(labels);

        return header;
    }

    
    
    /**
     * Turns a bundle into string pairs: the timestamp key goes to the header and every other key
     * becomes a pair. For example, {druid="x", timestamp=5000} gives a header time of 5000 and the
     * body [druid="x"]. Every value apart from the timestamp must be a String, or the cast fails.
     */
    private void report(String type, Bundle bd) {
        // Bundle.getLong returns 0 when the key is missing, which would give a header time of 0.
        BIEventHeader bh = createHeader(type, bd.getLong("timestamp"));
        ArrayList<BIPair> body = new ArrayList<BIPair>();
	    for (String k : bd.keySet()) {
		    if (k.equals("timestamp")) continue;  // in the header
		    BIPair bie = new BIPair();
		  	bie.name = k;
		  	bie.value = new BIValue();
		  	bie.value.valueType = BIValueType_string;
		  	bie.value.stringValue = (String) bd.get(k);
		  	body.add(bie);
	    }
	    
        post(bh,  body);
	}


    /**
     * Reports an event whose body is built from the bundle's string values.
     * Events are queued until the server info has arrived.
     */
    public void reportBIEvent(String type, Bundle bodyBundle) {
    	
        // Checked outside the lock; a null bundle is dropped without being queued.
        if (!mSettingsCtrl.getBool(FeatureBusinessIntel))
        	return;
        
        if (bodyBundle == null) return;
        
        // Stamped at call time, before any queuing, so a queued event keeps the time it was
        // requested rather than the time it was sent.
        bodyBundle.putLong("timestamp",System.currentTimeMillis());
        
        synchronized (mBIEventLock) { 
        	// Events are queued while the server info is missing; either a false initialized flag
        	// or an empty DRUID is enough to queue.
        	if (!mInitialized || mDruid.isEmpty()) {
        		if (mRequestQueue == null) 
        			mRequestQueue = new LinkedList<PendingBiRequest>();
        			
	          	// Queuing happens even when the usage-data setting is off, because this method
	          	// tests only the feature flag.
	          	mRequestQueue.add(new PendingBiRequest(type, bodyBundle));
        		mHasPendingQueue = true; 
	          	return;
	        }
        	
        	// post queued data when ready
          	if (mHasPendingQueue) {
      	    	for (PendingBiRequest p : mRequestQueue) {
      	    		report(p.type, p.bundle);	
          		} 
          		mRequestQueue.clear();
        		mHasPendingQueue = false; 
          	}

            report(type, bodyBundle);
        }
    }

    /**
     * Sends the client hello event and schedules the periodic ping.
     */
	public void reportCLHEL() {

        // The hello event is built without the lock and without the feature or usage-data checks;
        // onServerInfo calls it once the DRUID is stored.
        BIEventHeader bh = createHeader("CLHEL", System.currentTimeMillis());
        ArrayList<BIPair> body = new ArrayList<BIPair>();
        
        // non device crash
        boolean crashed = false;
        // The crash flag is read only when the app's crash handler is enabled; otherwise it is
        // always reported as false.
        if (Utils.Build.isCpcCrashHandlerEnabled(mContext.get()))
        	crashed = CpcExceptionHandler.checkIfCrashed();
        
        body.add(createBIPair("druid", mDruid));
        
        if (crashed) {
        	body.add(createBIPair("crashed", TRUE));
        } else {
        	body.add(createBIPair("crashed", FALSE));
        }
        
		// Produces the form "Name (Long name)" from the two application names.
		String appName = Utils.Build.getApplicationName(mContext.get()) + 
				" (" + 
				Utils.Build.getLongApplicationName(mContext.get()) +
				")";
		String deviceName = Utils.getDevice(mContext.get()).getDeviceModelVerbose();
		String version = Utils.Build.getFullVersion(mContext.get());
		// For example, firmware "13" on SDK 33 gives "Android 13 (API Level 33)".
		String os = "Android "
		        + Utils.getDevice(mContext.get()).getFirmwareVersion()
		        + " (API Level " + Build.VERSION.SDK_INT + ")";
		        
		body.add(createBIPair("appName", appName));
		body.add(createBIPair("device", deviceName));
		body.add(createBIPair("version", version));
		body.add(createBIPair("os", os));

        post(bh,  body);
        
        // Schedule auto CLPNG timer, on a new timer after closeBIEvent and with a new task each time
        if (mPingTimer == null) mPingTimer = new Timer();
        // Any earlier task is cancelled so that repeated server-info callbacks do not stack pings;
        // a TimerTask cannot be scheduled twice, so a new one is made each time.
        if (mAutoSendPingTask != null) mAutoSendPingTask.cancel();
        mAutoSendPingTask = new TimeoutTask(this);
        // The first ping fires 10 seconds after the hello event, then every 300 seconds until
        // closeBIEvent cancels the timer.
        mPingTimer.scheduleAtFixedRate(mAutoSendPingTask, PING_DELAY, PING_PERIOD);
	}
    
	// Every 5 minutes
    private Timer mPingTimer = new Timer();

    /**
     * Replaced in reportCLHEL before each scheduling and nulled in closeBIEvent.
     */
    private TimeoutTask mAutoSendPingTask = new TimeoutTask(this);

    
    /**
     * Runs on the Timer's own thread, so reportCLPNG takes the lock.
     */
    @Override
    public void onTimeout() {
        // keep-alive ping
        reportCLPNG();
    }
    
    // reportCLPNG is also performed when some other BI entry points are called
    public void reportCLPNG() { // Active Alive Ping
    	
        // Tests only the feature flag, not mInitialized or the usage-data setting, so pings go out
        // whenever the timer or another report method calls it.
        if (!mSettingsCtrl.getBool(FeatureBusinessIntel))
        	return;
        
        synchronized (mBIEventLock) {
            BIEventHeader bh = createHeader("CLPNG", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();
            body.add(createBIPair("druid", mDruid));
            body.add(createBIPair("state", ACTIVE));
            post(bh, body);
        }   
    }
    
    /**
     * 0 is reported as OPEN and any other value as CLOSE; a ping follows, sent outside the lock.
     */
    public void reportAppState(int appstate) {
        // canReportBI requires both the server info and the user's usage-data opt-in.
        if (!canReportBI())
            return;

        synchronized (mBIEventLock) {
            BIEventHeader bh = createHeader("APPST", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();

            if (appstate == 0)
                body.add(createBIPair("Appstate", "OPEN"));
            else
                body.add(createBIPair("Appstate", "CLOSE"));

            post(bh, body);
        }
        
        reportCLPNG();
    }
    
    public void reportProvisioningState(int provState) {
        if (!canReportBI())
            return;

        synchronized (mBIEventLock) {
            BIEventHeader bh = createHeader("PRVSN", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();

            // Maps the PROVISIONING_ constants to LOGIN, LOGOUT or FAILURE.
            if (provState == PROVISIONING_LOGGED_IN) 
            	body.add(createBIPair("State", "LOGIN"));
            else if (provState == PROVISIONING_LOGGED_OUT)
                body.add(createBIPair("State", "LOGOUT"));
            else
                body.add(createBIPair("State", "FAILURE"));

            post(bh, body);
        }        
    }
    
    public void reportConnectionState(INetworkObserver.ENetworkType networkType) 
    {
        if (!canReportBI())
            return;

        synchronized (mBIEventLock) {
            BIEventHeader bh = createHeader("CONST", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();

            // A network type without a case adds no pair, but the event is still posted with an
            // empty body.
            switch(networkType) {
            case NONE: 
            	body.add(createBIPair("ConState", "NONE")); 
            	break;
            case MOBILE: 
            	body.add(createBIPair("ConState", "CELLKNOWN")); 
            	break;
            case WIFI:  
            	body.add(createBIPair("ConState", "WIFI")); 
            	break;
            }
            
            post(bh, body);
        }

        // Like reportAppState, this follows the event with a ping.
        reportCLPNG();
    }    

    public void reportUIClick(String target) { // UI click events
        if (!canReportBI())
            return;

        synchronized (mBIEventLock) {
            BIEventHeader bh = createHeader("UICLK", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();
            body.add(createBIPair("Target", target));
            post(bh, body);
        }
    }

    public void reportCallStart(boolean incoming, int callId) {
        if (!canReportBI())
            return;

        synchronized (mBIEventLock) {
            BIEventHeader bh = createHeader("CASTR", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();

            body.add(createBIPair("id", String.valueOf(callId)));
            // Sent as a typed bool pair, whereas most other flags in this class are sent as "true"
            // or "false" strings.
            body.add(createBIPair("incoming", incoming));
 
            post(bh, body);
        }
    }

    public void reportCallEnd(int callId, int reason) {
        if (!canReportBI())
            return;

        synchronized (mBIEventLock) {
            BIEventHeader bh = createHeader("CAEND", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();

            body.add(createBIPair("id", String.valueOf(callId)));
            // The reason is sent as a typed int, while the id above is sent as a string.
            body.add(createBIPair("reason", reason));

            post(bh, body);
        }
    }

    public void reportCallInfo(int callId, String accountId, ICallStateObserver.ECallStates callState) {
        if (!canReportBI())
            return;

        synchronized (mBIEventLock) {
            BIEventHeader bh = createHeader("CAINF", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();

            // Here the call id is sent as an int pair, unlike the string id in the call start and
            // end events.
            body.add(createBIPair("id", callId));
            body.add(createBIPair("account", accountId));

            post(bh, body);
        }
    }

    public void reportAccountInfo(Bundle accountInfo)
    {
        if (!canReportBI())
            return;

        synchronized (mBIEventLock) {
        	
            // Bundle.getString returns null for a missing key, and createBIPair then sends an
            // empty string.
            final String accountName = accountInfo.getString("accountName");
            final String accountStatus = accountInfo.getString("accountStatus");
            final String accountType = accountInfo.getString("accountType");
            final String accountDomain = accountInfo.getString("accountDomain");
            final String transport = accountInfo.getString("transport");
            final String pushEnabled = accountInfo.getString("pushEnabled");

            BIEventHeader bh = createHeader("ACCIN", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();

            // The account name is sent under the key "id".
            body.add(createBIPair("id", accountName));
            body.add(createBIPair("type", accountType));
            body.add(createBIPair("domain", accountDomain));
            body.add(createBIPair("transport", transport));
            body.add(createBIPair("pushEnabled", pushEnabled));

            post(bh, body);
        }
    }

    public void reportAccountStatus(String accountId, String accountStatus)
    {        
        if (!canReportBI())
            return;

        synchronized (mBIEventLock) {
            BIEventHeader bh = createHeader("ACCST", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();

            body.add(createBIPair("id", accountId));
            body.add(createBIPair("status", accountStatus));

            post(bh, body);
        }
    }
    
    public void reportPushServerTransit(String accountId, String previousPushServer, String currentPushServer)
    {        
        if (!canReportBI())
            return;

        synchronized (mBIEventLock) {
            BIEventHeader bh = createHeader("PSHTR", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();

            // Key names differ from the account events, which use "id"; receivers depend on these
            // exact names.
            body.add(createBIPair("accountid", accountId));
            body.add(createBIPair("currentServer", currentPushServer));
            body.add(createBIPair("previousServer", previousPushServer));

            post(bh, body);
        }
    }
    
    public void reportPushStatus(String accountId, String registrationStatus)
    {        
        if (!canReportBI())
            return;

        synchronized (mBIEventLock) {
            BIEventHeader bh = createHeader("PUSHS", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();

            body.add(createBIPair("accountid", accountId));
            body.add(createBIPair("STATUS", registrationStatus));

            post(bh, body);
        }
    }
    

    // Sent once the server info has arrived and on every change of the
    // shared anonymous usage data setting
    public void reportBIReportStatus(boolean isFlagged) {
        
        // Requires only mInitialized and not the usage-data setting, so turning the opt-in off is
        // itself reported.
        if (!mInitialized)
            return;

        synchronized (mBIEventLock) {
        	
            BIEventHeader bh = createHeader("BIOPT", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();
            // Sent as a string flag under "optin".
            body.add(createBIPair("optin",  isFlagged? TRUE : FALSE));

            post(bh, body);
        }        
    }
    
    // Every biometric authentication setting change
    private void reportTouchIdSettingStatus(boolean isFlagged) {
        
        // Called from onSettingsChanged when the biometric setting changes; like the opt-in
        // report, it ignores the usage-data setting.
        if (!mInitialized)
            return;

        synchronized (mBIEventLock) {
        	
            BIEventHeader bh = createHeader("BAOPT", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();
            body.add(createBIPair("optin",  isFlagged? TRUE : FALSE));
            body.add(createBIPair("type", "Touch"));

            post(bh, body);
        }        
    }
    
    public void reportTouchIdLogin(boolean success) {
        
        // Sent whenever initialized, whatever the usage-data setting is.
        if (!mInitialized)
            return;

        synchronized (mBIEventLock) {
        	
            BIEventHeader bh = createHeader("BALOG", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();
            body.add(createBIPair("success",  success? TRUE : FALSE));
            body.add(createBIPair("type", "Touch"));

            post(bh, body);
        }        
    }

    public void reportRingtoneChanged(String ringtoneUri) {
        if (!canReportBI())
            return;

        synchronized (mBIEventLock) {
            BIEventHeader bh = createHeader("RTCHG", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();

            body.add(createBIPair("RingTone", ringtoneUri));

            post(bh, body);
        }
    }

    public void reportNetworkLostIndicator(boolean lost) {

        // sent regardless of the usage data setting
        if (!mInitialized)
            return;

        synchronized (mBIEventLock) {
            BIEventHeader bh = createHeader("NETAT", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();

            // Sent as the string form of the flag.
            body.add(createBIPair("value", lost? TRUE : FALSE));

            post(bh, body);
        }
    }
    
    public void reportGoodCallRater() {
        if (!canReportBI())
            return;

        synchronized (mBIEventLock) {
            BIEventHeader bh = createHeader("GDCRT", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();
            // The event type alone carries the meaning, so the body is empty.
            post(bh, body);
        }
    }
    
    public void reportFileTransferSent() {
        if (!canReportBI())
            return;

        synchronized (mBIEventLock) {
            BIEventHeader bh = createHeader("FTSOK", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();
            post(bh, body);
        }
    }

    public void reportFileTransferReceived() {
        if (!canReportBI())
            return;

        synchronized (mBIEventLock) {
            BIEventHeader bh = createHeader("FTROK", System.currentTimeMillis());
            ArrayList<BIPair> body = new ArrayList<BIPair>();
            post(bh, body);
        }
    }

    /**
     * Required by ISettingsObserver; an owner change needs no action here.
     */
    @Override
	public void onOwnerChanged() 
    {	}

	/**
	 * Each watched setting is checked on its own, so one change set that contains both settings
	 * sends both events.
	 */
	@Override
    public void onSettingsChanged(Set<ESetting> changed)
    {
	    if (changed.contains(ShareAnonymousUsageData))
	        reportBIReportStatus(mSettingsCtrl.getBool(ShareAnonymousUsageData));

        if (changed.contains(EnableBiometricAuthentication))
            reportTouchIdSettingStatus(mSettingsCtrl.getBool(EnableBiometricAuthentication));
    }    

	/**
	 * Track the start and end of picture-in-picture mode. 
	 * @param isPipStarted true when PiP starts, false when it ends; the end event carries the time spent in PiP.
	 */
	private int mStartPiPTime = 0;
	/**
	 * The start event records the time in seconds; the end event reports the seconds since that
	 * start, while the start event always carries 0.
	 */
	public void reportPiPModeChange (boolean isPipStarted){
		if (!canReportBI())
			return;
		long curTime = System.currentTimeMillis();
		int totalTime = 0;		
		String pipMode = "started";
		synchronized (mBIEventLock) {
			BIEventHeader bh = createHeader("PIPMD", curTime);
			if (isPipStarted){
				// Milliseconds are turned into whole seconds since the epoch and narrowed to int.
				mStartPiPTime = (int) (curTime/1000);
			}else{
				// For example, a start at 1000 s and an end at 1090 s give timeInPiPMode = 90.
				totalTime = (int) (curTime/1000) - mStartPiPTime;
				pipMode = "finished";
			}
			ArrayList<BIPair> body = new ArrayList<BIPair>();
			body.add(createBIPair("PiPStatus", pipMode));
			body.add(createBIPair("timeInPiPMode", totalTime));
			post(bh, body);
		}
	}
	
	/**
	 * Called when a push notification test is done.
	 */
	public void reportPushTestStatus (int accountId, boolean success, String resultStr){
		if (!canReportBI())
			return;
		synchronized (mBIEventLock) {
			BIEventHeader bh = createHeader("PUSHT", System.currentTimeMillis());
			ArrayList<BIPair> body = new ArrayList<BIPair>();
		
			
			// The account id is sent as a typed int pair, and the success flag as a string.
			body.add(createBIPair("accountId", accountId));
			body.add(createBIPair("success", success ? TRUE : FALSE));
			body.add(createBIPair("reason", resultStr));
	
			post(bh, body);
		}
	}
	
	/**
	 * Reports the push registration mode of an account.
	 */
	public void reportPushMode (int accountId, String mode){
		if (!canReportBI())
			return;
		synchronized (mBIEventLock) {
			BIEventHeader bh = createHeader("PUSHM", System.currentTimeMillis());
			ArrayList<BIPair> body = new ArrayList<BIPair>();		
			// Same int account id as the push test event, paired with the mode string given by the
			// caller.
			body.add(createBIPair("accountId", accountId));
			body.add(createBIPair("regMode", mode));
	
			post(bh, body);
		}
	}
    
    // ########################################################################
    // data type(BIPair)
    // ########################################################################
    BIPair createBIPair(String key, String stringValue)
    {
        // A null value is sent as an empty string, so callers may pass optional fields directly.
        BIPair bip = new BIPair();
        bip.name = key;
        bip.value = new BIValue();
        bip.value.valueType = BIValueType_string;
        bip.value.stringValue = stringValue != null ? stringValue : "";
        return bip;
    }

    BIPair createBIPair(String key, int intValue)
    {
        // Typed int pair, used for ids, reasons and durations.
        BIPair bip = new BIPair();
        bip.name = key;
        bip.value = new BIValue();
        bip.value.valueType = BIValueType_int;
        bip.value.intValue = intValue;
        return bip;
    }
    
    BIPair createBIPair(String key, boolean boolValue)
    {
        // Typed bool pair; only the call start event uses it.
        BIPair bip = new BIPair();
        bip.name = key;
        bip.value = new BIValue();
        bip.value.valueType = BIValueType_bool;
        bip.value.boolValue = boolValue;
        return bip;
    }
    
    // ########################################################################
    // send single BI event
    // ########################################################################
    public void post(BIEventHeader bh, ArrayList<BIPair> body)
    {
  	    // Copies the pair list into the array the API expects; an empty list gives an empty body.
  	    Bievents.BIEventBody ebody = new Bievents.BIEventBody();
        ebody.setBody(body.toArray(new Bievents.BIPair[body.size()]));
  	    // Needs the API and handle made by doInitialize; nothing is checked here, and every report
  	    // method goes through this call.
  	    mBIEventApi.PostEvent(mBIEventHandle, bh, ebody);
    }

    /**
     * True only after the server info has arrived and while the user shares anonymous usage data.
     */
    public boolean canReportBI() {
        
        if (!mInitialized)
            return false;
        
        return mSettingsCtrl.getBool(ShareAnonymousUsageData);
    }

	/**
	 * A queued request from reportBIEvent: the event type and its bundle, already stamped with its
	 * timestamp.
	 */
	static class PendingBiRequest {
		
		String type;
		Bundle bundle;
		
		PendingBiRequest(String type, Bundle bundle){
			this.type = type;
			this.bundle = bundle;
		}
	}
}

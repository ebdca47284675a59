package com.lanvino.common.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.util.SyncObservableDelegate;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for runtime permission checks and a process-wide list of observers told when a
 * permission request finishes.
 */
public class PermissionHandler {

	private static final String TAG = "PermissionHandler";

	/**
	 * Shared by every caller; observers are held weakly, so an observer that is only referenced
	 * here may stop getting callbacks.
	 */
	private static SyncObservableDelegate<IPermissionObserver> observers = new SyncObservableDelegate<>();

	@TargetApi(Build.VERSION_CODES.M)
	@CheckResult
	public static List<String> checkMultiplePermissions(@NonNull Context aContext, @Size(min = 2) String[] aPermissions) {
		// Keeps the order of aPermissions; an empty list means all are granted.
		List<String> missingPermissions = new ArrayList<>();
		// Check if any of permissions missing
		for (String permission : aPermissions) {
			if (!checkPermission(aContext, permission)) {
				missingPermissions.add(permission);
			}
		}
		return missingPermissions;
	}

	/**
	 * Perform necessary permission checking on any API level
	 *
	 * @param aContext application's context
	 * @param permission specific permission i.e. {@link android.Manifest.permission#WRITE_CONTACTS}
	 * @return true for granted permission
	 */
	@CheckResult
	public static boolean checkPermission(@NonNull Context aContext, @NonNull String permission) {

		// ContextCompat gives the same answer below API 23, where install-time permissions are
		// reported as granted.
		int permissionCheck = ContextCompat.checkSelfPermission(aContext, permission);
		return permissionCheck == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * In case of permissions well granted update user's preference accordingly
	 * @param aContext
	 * @param permission
	 * @param aSettings
	 */
	public static void setPermissionSetting(@NonNull Context aContext, @NonNull String permission, @NonNull Settings aSettings) {
		int permissionCheck = ContextCompat.checkSelfPermission(aContext, permission);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			// Once granted, the "never ask again" flag is cleared so a later revocation can be
			// asked for again.
			aSettings.set(matchPermissionWithSetting(permission), false);
		}
	}

	/**
	 * Attach observer to notify when permissions' request is done
	 *
	 * @param aObserver
	 */
	public static void attachObserver(IPermissionObserver aObserver) {
		observers.attachWeakObserver(aObserver);
	}

	/**
	 * Detach observer
	 *
	 * @param aObserver
	 */
	public static void detachObserver(IPermissionObserver aObserver) {
		observers.detachObserver(aObserver);
	}

	/**
	 * Notify permission request result
	 *
	 * @param aRequestCode permission's request code
	 * @param aState       denial or approval
	 */
	@SuppressLint({"RxLeakedSubscription", "RxSubscribeOnError"})
	public static void notify(String permission, int aRequestCode, String aState) {
		// Delivery runs on the main thread, so observers may touch views; only one observer per
		// class is notified.
		Completable.fromAction(()-> observers.notifyObserverUniqueClass(collectedObserver -> {
			collectedObserver.onPermissionRequest(permission, aRequestCode, aState);
		})).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
	}

	/**
	 * Check if "never ask again" state is currently active
	 * @param aActivity requesting activity
	 * @param aPermission specific permission i.e. {@link android.Manifest.permission#WRITE_CONTACTS}
	 * @return true if never ask again active
	 */
	public static boolean isPermissionNeverAskChecked(AbstractActivity aActivity, String aPermission) {
		// Both conditions are needed: the stored flag alone may be stale, and a missing rationale
		// alone is also true before the first request.
		if (Settings.get(aActivity.getApplicationContext()).getBool(matchPermissionWithSetting(aPermission)))
			if (!ActivityCompat.shouldShowRequestPermissionRationale(aActivity, aPermission)) {
				return true;
			}
		return false;
	}

	/**
	 * Match requested system permission to associated user settings
	 * @param aPermission specific permission
	 * @return associated setting
	 */
	private static ESetting matchPermissionWithSetting(String aPermission) {
		// Every permission, including unlisted ones, maps to the contact setting, so all of them
		// share one stored flag.
		switch (aPermission) {
			case Manifest.permission.WRITE_CONTACTS:
			case Manifest.permission.READ_CONTACTS:
			default:
				return ESetting.ContactPermissionNeverAsk;
		}
	}

	/**
	 * Store the "never ask again" state: set only when the request was denied
	 * and the system no longer shows a rationale for the permission
	 */
	public static void savePermissionSetting(Activity aActivity, String aPermission, boolean aGranted, @NonNull Settings aSettings) {

		// The flag is true only when aGranted is false and no rationale would be shown; otherwise
		// it is reset to false.
		boolean setting = !ActivityCompat.shouldShowRequestPermissionRationale(aActivity, aPermission) && !aGranted;
		aSettings.set(matchPermissionWithSetting(aPermission), setting);
	}
}

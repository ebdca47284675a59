/*
 * Keeps the app settings in SharedPreferences, one file per owner named "settings_" plus the
 * owner. The current owner is saved in the "settings" file so that a new instance reopens the same
 * file. Getters read the current file, falling back to the key's default; lists are stored as JSON
 * arrays, with items kept as plain values or as objects built from public instance fields. set
 * writes only when the value differs from the stored value or default, then tells each
 * registration whose key set holds the key. Notifications run outside the lock over a snapshot of
 * the registrations.
 */
package com.lanvino.common.controller.settings.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The app's settings, kept in SharedPreferences, one file per owner (the signed-in profile).
 * Observers are told, on the thread that made the change, which of the keys they asked for changed.
 */
public class Settings implements ISettingsCtrlActions {

    /**
     * Guarded by the class lock that get takes.
     */
    private static Settings sInstance;

    private final Context mContext;
    private final List<Registration> mObservers = new ArrayList<>();
    private String mOwner;
    private SharedPreferences mPrefs;

    private static class Registration {
        /**
         * Always set and used to find the observer. A strong registration also keeps the observer
         * in strong, so this never clears for it.
         */
        final WeakReference<ISettingsObserver> weak;
        final ISettingsObserver strong;
        final Set<ESetting> keys;
        final boolean ownerChanges;

        Registration(ISettingsObserver observer, boolean isWeak, Set<ESetting> keys, boolean ownerChanges) {
            this.weak = new WeakReference<>(observer);
            this.strong = isWeak ? null : observer;
            this.keys = keys;
            this.ownerChanges = ownerChanges;
        }
    }

    /**
     * The application's instance.
     */
    public static synchronized Settings get(Context context) {
        // A different application context replaces the instance. The new one starts with no
        // observers, so those attached to the old one hear nothing more.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new Settings(context);
        }
        return sInstance;
    }

    public Settings(Context context) {
        mContext = context.getApplicationContext();
        mOwner = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("owner", "");
        mPrefs = prefsOf(mOwner);
    }

    private SharedPreferences prefsOf(String owner) {
        return mContext.getSharedPreferences("settings_" + owner, Context.MODE_PRIVATE);
    }

    public String getOwner() {
        return mOwner;
    }

    /**
     * Switches to the owner's own settings; observers that asked for owner changes hear it.
     */
    public void setOwner(String owner) {
        // An unchanged owner returns at once without notifying; a null owner throws
        // NullPointerException here.
        if (owner.equals(mOwner)) {
            return;
        }
        // Switched under the lock that set holds too, so a write goes wholly to the old owner's
        // file or wholly to the new one.
        synchronized (this) {
            mOwner = owner;
            mPrefs = prefsOf(owner);
            // Saved so the next Settings constructed opens this owner's file.
            mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("owner", owner).apply();
        }
        // Called outside the lock so observers can call back into Settings. Registrations whose
        // weak observer was collected are skipped, as are those that did not ask for owner
        // changes.
        for (Registration r : registrations()) {
            ISettingsObserver observer = r.weak.get();
            if (observer != null && r.ownerChanges) {
                observer.onOwnerChanged();
            }
        }
    }

    @Override
    public boolean getBool(ESetting key) {
        // An unstored key returns the enum default, so its type must match: getBool on a key with
        // a String default throws ClassCastException.
        return mPrefs.getBoolean(key.name(), (Boolean) key.getDefault());
    }

    @Override
    public int getInt(ESetting key) {
        return mPrefs.getInt(key.name(), (Integer) key.getDefault());
    }

    @Override
    public String getStr(ESetting key) {
        return mPrefs.getString(key.name(), (String) key.getDefault());
    }

    @Override
    public <T> List<T> getList(ESetting key, Class<T> itemClass) {
        // set stores lists as JSON strings. Nothing stored is reported as null, not as an empty
        // list.
        String json = mPrefs.getString(key.name(), null);
        if (json == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            List<T> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // For a stored ["a","b"] and String.class the result is [a, b]; a JSON object item
                // becomes a new itemClass instance.
                list.add(fromJson(array.get(i), itemClass));
            }
            return list;
        } catch (JSONException | ReflectiveOperationException e) {
            // A stored string that is not a JSON array, or an item that can't be built through
            // reflection, surfaces as IllegalStateException naming the key.
            throw new IllegalStateException("Bad stored list " + key, e);
        }
    }

    @Override
    public void set(ESetting key, Object value) {
        synchronized (this) {
            // The raw stored value. For a list this is the JSON string, which is why a list value
            // is turned into JSON before the comparison below.
            Object old = mPrefs.getAll().get(key.name());
            SharedPreferences.Editor editor = mPrefs.edit();
            if (value instanceof Boolean) {
                editor.putBoolean(key.name(), (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key.name(), (Integer) value);
            } else if (value instanceof List) {
                value = toJson((List<?>) value);
                editor.putString(key.name(), (String) value);
            } else {
                editor.putString(key.name(), (String) value);
            }
            // An unstored key is compared against its default. For Vibrate, whose default is true,
            // set(Vibrate, true) returns here without applying the editor or notifying anyone,
            // while set(Vibrate, false) writes and notifies.
            if (Objects.equals(old == null ? key.getDefault() : old, value)) {
                return;
            }
            editor.apply();
        }
        // Runs after the lock is released, so callbacks may read or set settings.
        for (Registration r : registrations()) {
            ISettingsObserver observer = r.weak.get();
            if (observer != null && r.keys.contains(key)) {
                // Each call carries the single changed key.
                observer.onSettingsChanged(EnumSet.of(key));
            }
        }
    }

    @Override
    public void attachObserver(ISettingsObserver observer, Set<ESetting> keys) {
        attach(observer, false, keys, false);
    }

    public void attachWeakObserver(ISettingsObserver observer, Set<ESetting> keys) {
        attach(observer, true, keys, false);
    }

    /**
     * @param ownerChanges whether the observer also hears owner changes
     */
    public void attachWeakObserver(ISettingsObserver observer, Set<ESetting> keys, boolean ownerChanges) {
        attach(observer, true, keys, ownerChanges);
    }

    private synchronized void attach(ISettingsObserver observer, boolean isWeak, Set<ESetting> keys, boolean ownerChanges) {
        // Re-attaching replaces the earlier registration, so an observer holds one registration
        // with its latest keys and mode.
        detachObserver(observer);
        // The keys are copied so later changes to the caller's set leave the subscription alone;
        // an empty set hears no key changes.
        Set<ESetting> copy = EnumSet.noneOf(ESetting.class);
        copy.addAll(keys);
        mObservers.add(new Registration(observer, isWeak, copy, ownerChanges));
    }

    @Override
    public synchronized void detachObserver(ISettingsObserver observer) {
        // Also purges registrations whose weak observer has been collected.
        mObservers.removeIf(r -> r.weak.get() == null || r.weak.get() == observer);
    }

    private synchronized List<Registration> registrations() {
        // A snapshot, so observers that attach or detach during a callback don't disturb the loop
        // that is calling them.
        return new ArrayList<>(mObservers);
    }

    private static String toJson(List<?> list) {
        JSONArray array = new JSONArray();
        for (Object item : list) {
            // Strings, numbers and booleans are stored as they are; any other item becomes a JSON
            // object.
            if (item instanceof String || item instanceof Number || item instanceof Boolean) {
                array.put(item);
                continue;
            }
            JSONObject object = new JSONObject();
            try {
                // Public fields only, inherited ones included. An item whose public username field
                // is "x" becomes {"username":"x"}.
                for (Field field : item.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        object.put(field.getName(), field.get(item));
                    }
                }
            } catch (JSONException | IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
            array.put(object);
        }
        return array.toString();
    }

    private static <T> T fromJson(Object json, Class<T> itemClass) throws JSONException, ReflectiveOperationException {
        if (!(json instanceof JSONObject)) {
            // Plain values are cast straight to itemClass.
            return itemClass.cast(json);
        }
        JSONObject object = (JSONObject) json;
        // itemClass needs a no-argument constructor that reflection can call.
        T item = itemClass.getDeclaredConstructor().newInstance();
        for (Field field : itemClass.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && object.has(field.getName())) {
                // A JSON null sets the field to null. Fields missing from the JSON keep the values
                // the constructor gave them.
                field.set(item, object.isNull(field.getName()) ? null : object.get(field.getName()));
            }
        }
        return item;
    }
}

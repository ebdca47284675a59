package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.core.ISettingsObserver;

import java.util.List;
import java.util.Set;

public interface ISettingsCtrlActions {

    /**
     * The stored value, else the key's default; the key must be of the matching type.
     */
    boolean getBool(ESetting key);

    int getInt(ESetting key);

    String getStr(ESetting key);

    /**
     * A copy of the stored list, or null when none is stored.
     */
    <T> List<T> getList(ESetting key, Class<T> itemClass);

    /**
     * value: a Boolean, Integer, String or List, as the key's type is
     */
    void set(ESetting key, Object value);

    /**
     * The observer hears changes of these keys only.
     */
    void attachObserver(ISettingsObserver observer, Set<ESetting> keys);

    void detachObserver(ISettingsObserver observer);
}

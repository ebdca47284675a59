/*
 * Answers address lookups from friend lists stored per account nickname in a concurrent map. A
 * nickname with no stored list yields an empty list rather than null.
 */
package com.lanvino.common.controller.contacts.genband;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers lookups from the Genband friend lists it holds, by account nickname; none are held until
 * a Genband account brings its friends.
 */
public class GenbandContactController extends RCtrlBase<Object, IGenbandContactCtrlEvents> implements IGenbandContactCtrlEvents {

    @NonNull
    private final Map<String, List<GenbandFriendDataObject>> mFriendsByAccount = new ConcurrentHashMap<>();

    public GenbandContactController(@NonNull Context context) {
        super(context);
    }

    @Override
    public IGenbandContactCtrlEvents getEvents() {
        return this;
    }

    @NonNull
    @Override
    public List<GenbandFriendDataObject> getContactByAddress(String address, String accountNickName) {
        List<GenbandFriendDataObject> found = new ArrayList<>();
        // A null nickname skips the map, since ConcurrentHashMap.get throws on a null key; the
        // result is then empty.
        List<GenbandFriendDataObject> friends = accountNickName == null ? null : mFriendsByAccount.get(accountNickName);
        if (friends != null) {
            for (GenbandFriendDataObject friend : friends) {
                if (friend.getAddress() != null && friend.getAddress().equalsIgnoreCase(address)) {
                    found.add(friend);
                }
            }
        }
        return found;
    }
}

package com.lanvino.common.util.im;

import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The participants of a conversation or room, in the order they were added, each once. It is
 * stored as its serialized buddy keys.
 */
public class ParticipantsSet implements Iterable<Participant> {

    private final Set<Participant> mParticipants = new LinkedHashSet<>();

    public ParticipantsSet() {
    }

    public ParticipantsSet(String serializedParticipantKeys) {
        for (String key : BuddyKeyUtils.getBuddyKeysFromString(serializedParticipantKeys)) {
            mParticipants.add(new Participant(key));
        }
    }

    public ParticipantsSet(ParticipantsSet other) {
        mParticipants.addAll(other.mParticipants);
    }

    @Override
    public Iterator<Participant> iterator() {
        return mParticipants.iterator();
    }

    public void add(Participant participant) {
        mParticipants.add(participant);
    }

    public void addAll(ParticipantsSet other) {
        mParticipants.addAll(other.mParticipants);
    }

    public void clear() {
        mParticipants.clear();
    }

    public boolean isEmpty() {
        return mParticipants.isEmpty();
    }

    public int size() {
        return mParticipants.size();
    }

    public List<Participant> getList() {
        return new ArrayList<>(mParticipants);
    }

    public Participant getFirst() {
        return mParticipants.isEmpty() ? null : mParticipants.iterator().next();
    }

    /** The buddy key of the first participant, empty when there is none. */
    public String getFirstParticipantKey() {
        Participant first = getFirst();
        return first == null ? "" : first.getKey();
    }

    public boolean containsRemoteAddress(String remoteAddress) {
        for (Participant participant : mParticipants) {
            if (participant.getRemoteAddress().equals(remoteAddress)) {
                return true;
            }
        }
        return false;
    }

    public Set<String> getSetOfBuddyKeys() {
        Set<String> keys = new LinkedHashSet<>();
        for (Participant participant : mParticipants) {
            keys.add(participant.getKey());
        }
        return keys;
    }

    public String getSerializedParticipantKeys() {
        return BuddyKeyUtils.getStringFromBuddyKeys(getSetOfBuddyKeys());
    }

    @Override
    public String toString() {
        return getSerializedParticipantKeys();
    }
}

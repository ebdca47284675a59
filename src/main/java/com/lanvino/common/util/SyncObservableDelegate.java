/*
 * Strong observers live in one list and weak ones in a list of WeakReferences. getObservers merges
 * them under the object's lock into a fresh list, strong observers first, skipping cleared
 * references. Both notify methods loop over that copy outside the lock, so a callback may attach
 * or detach observers without disturbing the loop, and such changes apply from the next
 * notification.
 */
package com.lanvino.common.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps observers, strongly or weakly, and tells them synchronously on the notifying thread.
 */
public class SyncObservableDelegate<T> implements IObservable<T> {

    private final List<WeakReference<T>> mWeakObservers = new ArrayList<>();
    private final List<T> mObservers = new ArrayList<>();

    @Override
    public synchronized void attachObserver(T observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    @Override
    public synchronized void attachWeakObserver(T observer) {
        // Checks against every live observer, strong or weak, so an observer already attached
        // either way is not added again.
        if (!getObservers().contains(observer)) {
            mWeakObservers.add(new WeakReference<>(observer));
        }
    }

    @Override
    public synchronized void detachObserver(T observer) {
        mObservers.remove(observer);
        mWeakObservers.removeIf(ref -> ref.get() == null || ref.get() == observer);
    }

    public void notifyObservers(INotificationAction<T> action) {
        for (T observer : getObservers()) {
            action.execute(observer);
        }
    }

    /**
     * Tells only the first observer of each class.
     */
    public void notifyObserverUniqueClass(INotificationAction<T> action) {
        Set<Class<?>> told = new HashSet<>();
        for (T observer : getObservers()) {
            // add is false for a class already seen; since strong observers come first, a strong
            // observer is told in place of a weak one of the same class.
            if (told.add(observer.getClass())) {
                action.execute(observer);
            }
        }
    }

    private synchronized List<T> getObservers() {
        List<T> observers = new ArrayList<>(mObservers);
        for (WeakReference<T> ref : mWeakObservers) {
            T observer = ref.get();
            if (observer != null) {
                observers.add(observer);
            }
        }
        return observers;
    }
}

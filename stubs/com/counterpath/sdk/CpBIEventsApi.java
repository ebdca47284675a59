// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk;

import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.handler.CpBIEventsHandler;
import com.counterpath.sdk.pb.Bievents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Analytics-event sender. Nothing leaves the process: events posted while an instance is enabled
 * are kept in its posted list (getPostedEvents), those posted while disabled wait in its cache
 * until Enable (or are dropped by PurgeCache). Enable answers onServerInfo with the instance's
 * device id (DRUID), made once per instance. All work happens on the SDK thread.
 */
public final class CpBIEventsApi {
    private static final Map<SipPhoneAndroid, CpBIEventsApi> APIS = new WeakHashMap<>();
    private static final AtomicInteger HANDLES = new AtomicInteger(1);

    private final List<CpBIEventsHandler> handlers = new CopyOnWriteArrayList<>();
    private final Map<Integer, Instance> instances = new ConcurrentHashMap<>();

    public static final class PostedEvent {
        public final Bievents.BIEventHeader header;
        public final Bievents.BIEventBody body;

        PostedEvent(Bievents.BIEventHeader header, Bievents.BIEventBody body) {
            this.header = header;
            this.body = body;
        }
    }

    private static final class Instance {
        Bievents.BIEventsSettings settings;
        boolean enabled;
        boolean destroyed;
        String druid;
        final List<PostedEvent> cache = new ArrayList<>();
        final List<PostedEvent> posted = new CopyOnWriteArrayList<>();
    }

    private CpBIEventsApi() {
    }

    public static CpBIEventsApi get(SipPhoneAndroid phone) {
        synchronized (APIS) {
            return APIS.computeIfAbsent(phone, p -> new CpBIEventsApi());
        }
    }

    public int Create() {
        int handle = HANDLES.getAndIncrement();
        instances.put(handle, new Instance());
        return handle;
    }

    public void addHandler(CpBIEventsHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void removeHandler(CpBIEventsHandler handler) {
        handlers.remove(handler);
    }

    public void ConfigureSettings(int handle, Bievents.BIEventsSettings settings) {
        run(handle, i -> i.settings = settings);
    }

    public void PurgeCache(int handle) {
        run(handle, i -> i.cache.clear());
    }

    /** Needs ConfigureSettings first; sends the cached events and answers onServerInfo. */
    public void Enable(int handle) {
        run(handle, i -> {
            if (i.settings == null) {
                error("Enable: instance " + handle + " has no settings");
                return;
            }
            i.enabled = true;
            if (i.druid == null) {
                i.druid = UUID.randomUUID().toString();
            }
            i.posted.addAll(i.cache);
            i.cache.clear();
            Bievents.onServerInfoEvent event = new Bievents.onServerInfoEvent(i.druid);
            SdkThread.deliver(handlers, h -> h.onServerInfo(this, event));
        });
    }

    public void Disable(int handle) {
        run(handle, i -> i.enabled = false);
    }

    public void Destroy(int handle) {
        run(handle, i -> {
            i.enabled = false;
            i.destroyed = true;
            i.cache.clear();
        });
    }

    public void PostEvent(int handle, Bievents.BIEventHeader header, Bievents.BIEventBody body) {
        run(handle, i -> {
            if (header == null || body == null || header.getType() == null || header.getType().isEmpty()) {
                Bievents.onPostFailureEvent event = new Bievents.onPostFailureEvent("event without header type or body");
                SdkThread.deliver(handlers, h -> h.onEventFailure(this, event));
                return;
            }
            (i.enabled ? i.posted : i.cache).add(new PostedEvent(header, body));
        });
    }

    /** The events an instance has sent, oldest first (kept after Destroy). */
    public List<PostedEvent> getPostedEvents(int handle) {
        Instance i = instances.get(handle);
        return i == null ? new ArrayList<>() : new ArrayList<>(i.posted);
    }

    /** The events every instance of this API has sent, instance by instance, oldest first. */
    public List<PostedEvent> getPostedEvents() {
        List<PostedEvent> all = new ArrayList<>();
        new TreeMap<>(instances).values().forEach(i -> all.addAll(i.posted));
        return all;
    }

    private void run(int handle, Consumer<Instance> work) {
        SdkThread.post(() -> {
            Instance i = instances.get(handle);
            if (i == null || i.destroyed) {
                error("unknown or destroyed instance " + handle);
            } else {
                work.accept(i);
            }
        });
    }

    private void error(String text) {
        Bievents.onErrorEvent event = new Bievents.onErrorEvent(text);
        SdkThread.deliver(handlers, h -> h.onError(this, event));
    }
}

/*
 * A map from topic to per-code callback lists, guarded by the class lock. subscribe and
 * unsubscribe change the lists under that lock. The static dispatch builds an Event and posts a
 * DispatchTask holding INSTANCE to the main thread, where the instance dispatch finds the
 * callbacks by the source's topic and the event code.
 */
package com.rallaria.srp.screenrecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-process status bus. Callbacks subscribe to codes of a topic, each callback once per code, and
 * receive the matching events on the main thread.
 */
public class RecordStatusBus implements TaskDispatcher {
    public static final RecordStatusBus INSTANCE = new RecordStatusBus();
    private static final Map<String, SparseListHolder<EventCallback>> topics = new HashMap<>();

    public static synchronized void subscribe(EventCallback callback, String topic, int... codes) {
        SparseListHolder<EventCallback> holder = topics.get(topic);
        if (holder == null) {
            topics.put(topic, holder = new SparseListHolder<>());
        }
        for (int code : codes) {
            ArrayList<EventCallback> list = holder.lists.get(code);
            if (list == null) {
                holder.lists.put(code, list = new ArrayList<>());
            }
            // Subscribing the same callback to the same code again does nothing, so a single
            // unsubscribe removes it.
            if (!list.contains(callback)) {
                list.add(callback);
            }
        }
    }

    public static synchronized void unsubscribe(EventCallback callback, String topic, int... codes) {
        SparseListHolder<EventCallback> holder = topics.get(topic);
        for (int code : codes) {
            // An unknown topic or code is skipped without error.
            List<EventCallback> list = holder == null ? null : holder.getList(code);
            if (list != null) {
                list.remove(callback);
            }
        }
    }

    public static void dispatch(StatusEvent source, int code, Event.EventRank rank, Object... args) {
        Event event = new Event();
        event.what = code;
        event.source = source;
        event.params = args;
        event.eventRank = rank;
        AppContext.runOnMainThread(new DispatchTask(INSTANCE, event));
    }

    @Override
    public void dispatch(Event event) {
        List<EventCallback> callbacks;
        synchronized (RecordStatusBus.class) {
            SparseListHolder<EventCallback> holder = topics.get(event.source.topic);
            List<EventCallback> list = holder == null ? null : holder.getList(event.what);
            if (list == null) {
                return;
            }
            // The list is copied under the lock and the callbacks run outside it. A callback can
            // therefore subscribe or unsubscribe while dispatch is in progress without changing
            // the list being iterated.
            callbacks = new ArrayList<>(list);
        }
        for (EventCallback callback : callbacks) {
            callback.onEvent(event);
        }
    }
}

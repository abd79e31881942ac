/*
 * Keeps, for each key, a list of subscriptions sorted by descending priority, guarded by the
 * instance lock. post copies that list under the lock and then delivers to each subscriber,
 * directly when already on the main thread, otherwise through a runnable posted to the main
 * looper. deliver looks up onModuleEvent by reflection on every call. Subscribers are compared by
 * identity in register and unregister.
 */
package com.baidu.wallet.core.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.baidu.wallet.core.utils.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Key-based publish/subscribe. post() calls the public method onModuleEvent(EventBus.Event) of
 * every subscriber of the event's key, higher priority first, then in registration order.
 */
public class EventBus {

    private static final String TAG = "EventBus";

    private static final String METHOD_NAME = "onModuleEvent";

    private static final EventBus sInstance = new EventBus();

    /** Where a subscriber is called. */
    public enum ThreadMode {
        MainThread
    }

    /** An event: its key and an optional object. */
    public class Event {

        public String mEventKey;

        public Object mEventObj;

        public Event(String eventKey, Object eventObj) {
            mEventKey = eventKey;
            mEventObj = eventObj;
        }
    }

    private static final class Subscription {

        final Object subscriber;

        final int priority;

        Subscription(Object subscriber, int priority) {
            this.subscriber = subscriber;
            this.priority = priority;
        }
    }

    /**
     * Empty lists are removed, so a key with no subscribers has no entry.
     */
    private final Map<String, List<Subscription>> mSubscriptions = new HashMap<String, List<Subscription>>();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return sInstance;
    }

    public synchronized void register(Object subscriber, String eventKey, int priority, ThreadMode mode) {
        List<Subscription> list = mSubscriptions.get(eventKey);
        if (list == null) {
            list = new ArrayList<Subscription>();
            mSubscriptions.put(eventKey, list);
        }
        // Identity match; registering the same object again, even with another priority, keeps the
        // first entry.
        for (Subscription s : list) {
            if (s.subscriber == subscriber) {
                return;
            }
        }
        // Inserts after every entry of equal or higher priority, so equal priorities keep
        // registration order; e.g. with [5,3,3], a 3 goes to index 3 and a 4 to index 1.
        int index = 0;
        while (index < list.size() && list.get(index).priority >= priority) {
            index++;
        }
        list.add(index, new Subscription(subscriber, priority));
    }

    public synchronized void unregister(Object subscriber, String eventKey) {
        List<Subscription> list = mSubscriptions.get(eventKey);
        if (list == null) {
            return;
        }
        Iterator<Subscription> it = list.iterator();
        while (it.hasNext()) {
            if (it.next().subscriber == subscriber) {
                it.remove();
            }
        }
        if (list.isEmpty()) {
            mSubscriptions.remove(eventKey);
        }
    }

    /** Unregisters the subscriber from every key. */
    public synchronized void unregister(Object subscriber) {
        // Iterates over a copy of the keys because unregister(subscriber, key) may remove map
        // entries; the lock is reentrant.
        for (String key : new ArrayList<String>(mSubscriptions.keySet())) {
            unregister(subscriber, key);
        }
    }

    public void post(final Event event) {
        List<Subscription> targets;
        synchronized (this) {
            List<Subscription> list = mSubscriptions.get(event.mEventKey);
            if (list == null) {
                return;
            }
            // The copy lets subscribers register or unregister during delivery; a subscriber
            // removed after this point still gets this event.
            targets = new ArrayList<Subscription>(list);
        }
        for (final Subscription s : targets) {
            // Off the main thread, each delivery is a separate message posted in list order, so
            // priority order is kept.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                deliver(s.subscriber, event);
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        deliver(s.subscriber, event);
                    }
                });
            }
        }
    }

    private static void deliver(Object subscriber, Event event) {
        try {
            // getMethod finds only public methods, inherited ones included; when none exists the
            // subscriber is logged and skipped.
            Method method = subscriber.getClass().getMethod(METHOD_NAME, Event.class);
            method.setAccessible(true);
            method.invoke(subscriber, event);
        } catch (NoSuchMethodException e) {
            LogUtil.e(TAG, "no " + METHOD_NAME + " in " + subscriber.getClass().getName(), e);
        } catch (IllegalAccessException e) {
            LogUtil.e(TAG, "cannot call " + METHOD_NAME, e);
        } catch (InvocationTargetException e) {
            // Unwraps so the subscriber's own exception reaches the caller, and checked causes are
            // wrapped. On the main thread this stops the loop, so later subscribers miss the
            // event.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        }
    }
}

// Stand-in for AndroidEventBus's EventBus (org.simple.eventbus), which is not served.
// register(obj) finds obj's @Subscriber methods (its class and superclasses, private included)
// and keys them by tag; post(event, tag) calls, on the main thread, every registered method with
// that tag whose parameter type accepts the event; unregister(obj) drops obj's methods, and a
// call still queued for an unregistered object is skipped.
package org.simple.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class EventBus {

    private static final EventBus DEFAULT = new EventBus();

    private static final class Target {
        final Object subscriber;
        final Method method;
        final String tag;
        final Class<?> paramType;

        Target(Object subscriber, Method method, String tag) {
            this.subscriber = subscriber;
            this.method = method;
            this.tag = tag;
            this.paramType = box(method.getParameterTypes()[0]);
        }
    }

    private final Map<Object, List<Target>> targets = new IdentityHashMap<>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public void register(Object subscriber) {
        if (subscriber == null) {
            return;
        }
        List<Target> found = new ArrayList<>();
        for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Subscriber s = m.getAnnotation(Subscriber.class);
                if (s == null || m.getParameterTypes().length != 1) {
                    continue;
                }
                m.setAccessible(true);
                found.add(new Target(subscriber, m, s.tag()));
            }
        }
        synchronized (targets) {
            targets.put(subscriber, found);
        }
    }

    public void unregister(Object subscriber) {
        synchronized (targets) {
            targets.remove(subscriber);
        }
    }

    public void post(Object event, String tag) {
        if (event == null) {
            return;
        }
        String key = tag == null ? "" : tag;
        List<Target> matching = new ArrayList<>();
        synchronized (targets) {
            for (List<Target> list : targets.values()) {
                for (Target t : list) {
                    if (t.tag.equals(key) && t.paramType.isInstance(event)) {
                        matching.add(t);
                    }
                }
            }
        }
        if (matching.isEmpty()) {
            return;
        }
        // Every call is posted to the main thread in this stub, whereas AndroidEventBus lets each
        // @Subscriber pick its thread through its mode value, with the main thread as the default.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        for (Target t : matching) {
            mainHandler.post(() -> deliver(t, event));
        }
    }

    private void deliver(Target t, Object event) {
        synchronized (targets) {
            List<Target> current = targets.get(t.subscriber);
            if (current == null || !current.contains(t)) {
                return;
            }
        }
        try {
            t.method.invoke(t.subscriber, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }
}

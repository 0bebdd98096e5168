// Stand-in for Forge's event bus implementation: listeners by priority, @SubscribeEvent scanning, cancel.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /// The listeners that may take each event class, in order; dropped when a listener comes or refuses one.
    private final Map<Class<?>, List<Listener>> byEvent = new ConcurrentHashMap<>();

    /// One listener; eventType null means a lambda whose type is learnt from the casts it accepts or refuses.
    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> eventType, Class<?> genericType,
            Consumer<Event> call, Map<Class<?>, Boolean> accepts) {
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        addListener(EventPriority.NORMAL, false, listener);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> listener) {
        add(priority, receiveCanceled, null, null, listener);
    }

    @Override
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericType, Consumer<T> listener) {
        add(EventPriority.NORMAL, false, null, genericType, listener);
    }

    @SuppressWarnings("unchecked")
    private void add(EventPriority priority, boolean receiveCanceled, Class<?> type, Class<?> generic, Consumer<?> call) {
        listeners.add(new Listener(priority, receiveCanceled, type, generic, (Consumer<Event>) call,
                new ConcurrentHashMap<>()));
        List<Listener> sorted = new ArrayList<>(listeners);
        sorted.sort(Comparator.comparing(Listener::priority));
        listeners.clear();
        listeners.addAll(sorted);
        byEvent.clear();
    }

    /// A Class registers its static @SubscribeEvent methods, any other object its instance ones.
    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        for (Method method : owner.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0]))
                throw new IllegalArgumentException("@SubscribeEvent method needs one Event parameter: " + method);
            method.setAccessible(true);
            Class<?> generic = method.getGenericParameterTypes()[0] instanceof ParameterizedType p
                    && p.getActualTypeArguments()[0] instanceof Class<?> c ? c : null;
            Object receiver = statics ? null : target;
            Consumer<Event> call = event -> invokeMethod(method, receiver, event);
            add(subscribe.priority(), subscribe.receiveCanceled(), method.getParameterTypes()[0], generic, call);
        }
    }

    private static void invokeMethod(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error r) throw r;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean post(Event event) {
        List<Listener> targets = byEvent.computeIfAbsent(event.getClass(), type -> listeners.stream()
                .filter(l -> l.eventType() == null ? l.accepts().getOrDefault(type, true)
                        : l.eventType().isAssignableFrom(type))
                .toList());
        for (Listener listener : targets) {
            if (event.isCanceled() && !listener.receiveCanceled()) continue;
            if (listener.genericType() != null && !(event instanceof GenericEvent<?> g
                    && g.getGenericType() == listener.genericType())) continue;
            if (listener.eventType() != null) {
                if (listener.eventType().isInstance(event)) listener.call().accept(event);
            } else if (listener.accepts().getOrDefault(event.getClass(), true)) {
                boolean accepted = deliver(listener.call(), event);
                listener.accepts().put(event.getClass(), accepted);
                if (!accepted) byEvent.remove(event.getClass());
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    /// A lambda's parameter type cannot be read, so it gets every event: a ClassCastException thrown by its own
    /// cast (the frame above this one, hidden or in the lambda class; no frames once the JIT throws it fast) means
    /// the event is not its type. Each refusal is remembered per event class.
    private static boolean deliver(Consumer<Event> call, Event event) {
        try {
            call.accept(event);
            return true;
        } catch (ClassCastException e) {
            StackTraceElement top = e.getStackTrace().length > 0 ? e.getStackTrace()[0] : null;
            if (top == null || (top.getClassName().equals(call.getClass().getName())
                    || top.getClassName().equals(EventBus.class.getName()) && top.getMethodName().equals("deliver")))
                return false;
            throw e;
        }
    }
}

// Stand-in for the host: the event bus, dispatching to @SubscribeEvent methods and listeners by type and priority.
package net.minecraftforge.eventbus;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBus implements IEventBus {
    private static final Logger LOGGER = LoggerFactory.getLogger("EventBus");

    private record Listener(Class<?> type, Type generic, EventPriority priority, boolean receiveCanceled,
                            Object owner, Consumer<Event> call, String name, long order) {
    }

    private final String name;
    private final List<Listener> listeners = new ArrayList<>();
    private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<Class<?>, List<Listener>> cache = new HashMap<>();
    private long counter;

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public synchronized void register(Object target) {
        if (!registered.add(target)) return;
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        boolean found = false;
        for (Method m : cls.getMethods()) {
            // A method whose static-ness does not match the target is skipped silently here,
            // whereas Forge throws IllegalArgumentException telling the caller to register the
            // class or an instance instead.
            if (!m.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(m.getModifiers()) != isClass) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent annotation, but takes "
                        + params.length + " arguments; it must take exactly one argument, an Event subtype");
            }
            SubscribeEvent ann = m.getAnnotation(SubscribeEvent.class);
            m.setAccessible(true);
            Object receiver = isClass ? null : target;
            Consumer<Event> call = event -> {
                try {
                    m.invoke(receiver, event);
                } catch (InvocationTargetException e) {
                    throw sneaky(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            };
            add(new Listener(params[0], genericOf(m.getGenericParameterTypes()[0]), ann.priority(), ann.receiveCanceled(),
                    target, call, cls.getName() + "." + m.getName(), 0));
            found = true;
        }
        if (!found) LOGGER.debug("{} has no {} @SubscribeEvent methods", cls.getName(), isClass ? "static" : "instance");
    }

    private static Type genericOf(Type param) {
        if (param instanceof ParameterizedType p && p.getActualTypeArguments().length == 1) {
            Type arg = p.getActualTypeArguments()[0];
            if (arg instanceof Class<?>) return arg;
            if (arg instanceof ParameterizedType pa) return pa.getRawType();
        }
        return null;
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        Class<?> type = LambdaTypes.eventType(consumer);
        if (type == null || !Event.class.isAssignableFrom(type)) {
            throw new IllegalStateException("Failed to resolve consumer event type: " + consumer);
        }
        addConsumer(type, priority, receiveCancelled, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        addConsumer(eventType, priority, receiveCancelled, consumer);
    }

    @SuppressWarnings("unchecked")
    private synchronized void addConsumer(Class<?> type, EventPriority priority, boolean receiveCancelled, Consumer<?> consumer) {
        // Listeners added this way get a null generic, so one for a GenericEvent type receives
        // every generic type; Forge instead rejects generic event types in addListener and points
        // to addGenericListener.
        add(new Listener(type, null, priority, receiveCancelled, consumer, (Consumer<Event>) consumer, consumer.toString(), 0));
    }

    private void add(Listener l) {
        listeners.add(new Listener(l.type, l.generic, l.priority, l.receiveCanceled, l.owner, l.call, l.name, counter++));
        cache.clear();
    }

    @Override
    public synchronized void unregister(Object object) {
        registered.remove(object);
        if (listeners.removeIf(l -> l.owner == object)) cache.clear();
    }

    private List<Listener> collect(Class<?> eventClass) {
        List<Listener> out = new ArrayList<>();
        for (Listener l : listeners) {
            if (l.type.isAssignableFrom(eventClass)) out.add(l);
        }
        out.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
        return List.copyOf(out);
    }

    @Override
    public boolean post(Event event) {
        List<Listener> matching;
        synchronized (this) {
            matching = cache.computeIfAbsent(event.getClass(), this::collect);
        }
        for (Listener l : matching) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            if (l.generic != null && event instanceof GenericEvent<?> g && !l.generic.equals(g.getGenericType())) continue;
            try {
                l.call.accept(event);
            } catch (Throwable t) {
                LOGGER.error("Exception caught during firing event {} on bus {} in listener {}",
                        event.getClass().getName(), name, l.name, t);
                throw sneaky(t);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneaky(Throwable t) throws E {
        throw (E) t;
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }

    /** Finds the event type of a listener lambda from the invokedynamic in its caller's class file. */
    static final class LambdaTypes {
        /**
         * Forge resolves this type from the consumer's class with a reflective type resolver; this
         * stub first tries a declared Consumer type argument, then parses the calling method's
         * class file, and any failure along the way yields null, which addListener turns into
         * IllegalStateException.
         */
        static Class<?> eventType(Consumer<?> consumer) {
            for (Type t : consumer.getClass().getGenericInterfaces()) {
                if (t instanceof ParameterizedType p && p.getRawType() == Consumer.class
                        && p.getActualTypeArguments()[0] instanceof Class<?> c) return c;
            }
            StackWalker.StackFrame frame = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                    .walk(s -> s.filter(f -> f.getDeclaringClass() != EventBus.class
                            && f.getDeclaringClass() != LambdaTypes.class
                            && !IEventBus.class.isAssignableFrom(f.getDeclaringClass())).findFirst().orElse(null));
            if (frame == null) return null;
            Class<?> caller = frame.getDeclaringClass();
            String res = "/" + caller.getName().replace('.', '/') + ".class";
            try (InputStream in = caller.getResourceAsStream(res)) {
                if (in == null) return null;
                String desc = instantiatedType(new DataInputStream(in), frame.getMethodName(), frame.getDescriptor(),
                        frame.getByteCodeIndex());
                if (desc == null || !desc.startsWith("(L")) return null;
                String name = desc.substring(2, desc.indexOf(';')).replace('/', '.');
                return Class.forName(name, false, caller.getClassLoader());
            } catch (IOException | ClassNotFoundException e) {
                return null;
            }
        }

        private static String instantiatedType(DataInputStream in, String method, String descriptor, int bci) throws IOException {
            in.readInt();
            in.readUnsignedShort();
            in.readUnsignedShort();
            int count = in.readUnsignedShort();
            int[] tag = new int[count];
            int[] a = new int[count];
            int[] b = new int[count];
            String[] utf = new String[count];
            for (int i = 1; i < count; i++) {
                tag[i] = in.readUnsignedByte();
                switch (tag[i]) {
                    case 1 -> utf[i] = in.readUTF();
                    case 3, 4 -> in.readInt();
                    case 5, 6 -> { in.readLong(); i++; }
                    case 7, 8, 16, 19, 20 -> a[i] = in.readUnsignedShort();
                    case 15 -> { a[i] = in.readUnsignedByte(); b[i] = in.readUnsignedShort(); }
                    default -> { a[i] = in.readUnsignedShort(); b[i] = in.readUnsignedShort(); }
                }
            }
            in.readUnsignedShort();
            in.readUnsignedShort();
            in.readUnsignedShort();
            skip(in, 2 * in.readUnsignedShort());
            skipMembers(in);
            byte[] code = null;
            int methods = in.readUnsignedShort();
            for (int i = 0; i < methods; i++) {
                in.readUnsignedShort();
                String n = utf[in.readUnsignedShort()];
                String d = utf[in.readUnsignedShort()];
                int attrs = in.readUnsignedShort();
                for (int j = 0; j < attrs; j++) {
                    String an = utf[in.readUnsignedShort()];
                    int len = in.readInt();
                    if (code == null && an.equals("Code") && n.equals(method) && d.equals(descriptor)) {
                        in.readUnsignedShort();
                        in.readUnsignedShort();
                        code = new byte[in.readInt()];
                        in.readFully(code);
                        skip(in, len - 8 - code.length);
                    } else {
                        skip(in, len);
                    }
                }
            }
            List<int[]> bootstraps = new ArrayList<>();
            int attrs = in.readUnsignedShort();
            for (int j = 0; j < attrs; j++) {
                String an = utf[in.readUnsignedShort()];
                int len = in.readInt();
                if (!an.equals("BootstrapMethods")) {
                    skip(in, len);
                    continue;
                }
                int n = in.readUnsignedShort();
                for (int k = 0; k < n; k++) {
                    in.readUnsignedShort();
                    int args = in.readUnsignedShort();
                    int[] bm = new int[args];
                    for (int q = 0; q < args; q++) bm[q] = in.readUnsignedShort();
                    bootstraps.add(bm);
                }
            }
            if (code == null) return null;
            for (int p = Math.min(bci, code.length) - 5; p >= 0; p--) {
                if ((code[p] & 0xFF) != 0xBA || code[p + 3] != 0 || code[p + 4] != 0) continue;
                int idx = ((code[p + 1] & 0xFF) << 8) | (code[p + 2] & 0xFF);
                if (idx <= 0 || idx >= count || tag[idx] != 18 || a[idx] >= bootstraps.size()) continue;
                String indyDesc = utf[b[b[idx]]];
                if (indyDesc == null || !indyDesc.endsWith(")Ljava/util/function/Consumer;")) continue;
                int[] args = bootstraps.get(a[idx]);
                if (args.length < 3 || tag[args[2]] != 16) continue;
                return utf[a[args[2]]];
            }
            return null;
        }

        private static void skip(DataInputStream in, int n) throws IOException {
            in.readNBytes(n);
        }

        private static void skipMembers(DataInputStream in) throws IOException {
            int n = in.readUnsignedShort();
            for (int i = 0; i < n; i++) {
                skip(in, 6);
                int attrs = in.readUnsignedShort();
                for (int j = 0; j < attrs; j++) {
                    in.readUnsignedShort();
                    skip(in, in.readInt());
                }
            }
        }
    }
}

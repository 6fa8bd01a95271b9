/*
 * Registers a per-frame Runnable with Fabric's world render events. The events are found purely by
 * reflection, so the mod loads whether the newer or older events class is present. The newer
 * END_MAIN event is tried first and the older END event only if that fails, so the callback is
 * registered at most once. The listener is a dynamic proxy of the event's callback interface that
 * runs the Runnable for every method not declared by Object.
 */
package com.zenvevio.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;

public final class RenderFrameCompat {
    private static final String LEGACY_EVENTS = "net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents";
    private static final String CURRENT_EVENTS = "net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents";

    private RenderFrameCompat() {
    }

    /**
     * Returns false for a null callback, or when neither event variant could be registered.
     */
    public static boolean register(Runnable callback, Logger logger) {
        if (callback == null) {
            return false;
        }
        return register(CURRENT_EVENTS, "END_MAIN", "EndMain", callback, logger)
            || register(LEGACY_EVENTS, "END", "End", callback, logger);
    }

    private static boolean register(String eventsClassName, String fieldName, String callbackName, Runnable callback, Logger logger) {
        try {
            Class<?> eventsClass = Class.forName(eventsClassName);
            // The callback interface is the nested type named callbackName, for example
            // WorldRenderEvents$EndMain in the current package.
            Class<?> callbackClass = Class.forName(eventsClassName + "$" + callbackName);
            Field eventField = eventsClass.getField(fieldName);
            Object event = eventField.get(null);
            // Uses the first public single-argument method named register. Its parameter type is
            // not checked; a mismatch throws in invoke and returns false.
            Method registerMethod = findRegisterMethod(event.getClass());
            if (registerMethod == null) {
                return false;
            }
            // Dynamic proxy implementing the event callback interface, resolved at runtime.
            Object listener = Proxy.newProxyInstance(
                callbackClass.getClassLoader(),
                new Class<?>[]{callbackClass},
                (proxy, method, args) -> {
                    // Object methods are answered here so the event can hash, compare and print
                    // the proxy without running the callback; equals uses identity.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "equals" -> proxy == (args == null ? null : args[0]);
                            case "toString" -> "AdaptiveCapsRenderFrameListener";
                            default -> null;
                        };
                    }
                    callback.run();
                    // The proxy returns the zero value of the callback's return type, for example
                    // false for boolean and null for void.
                    return defaultValue(method.getReturnType());
                }
            );
            registerMethod.invoke(event, listener);
            logger.debug("[ZenveVio Capes] Callback de frame registrado em {}.{}.", eventsClassName, fieldName);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            // Any failure, including a missing class or field, marks this event variant
            // unavailable and lets the caller try the other.
            return false;
        }
    }

    private static Method findRegisterMethod(Class<?> eventClass) {
        for (Method method : eventClass.getMethods()) {
            if ("register".equals(method.getName()) && method.getParameterCount() == 1) {
                return method;
            }
        }
        return null;
    }

    /**
     * Returns a boxed zero for primitive return types and null for void and object types; the
     * final branch covers double.
     */
    private static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive() || type == Void.TYPE) {
            return null;
        }
        if (type == Boolean.TYPE) {
            return false;
        }
        if (type == Character.TYPE) {
            return '\0';
        }
        if (type == Byte.TYPE) {
            return (byte) 0;
        }
        if (type == Short.TYPE) {
            return (short) 0;
        }
        if (type == Integer.TYPE) {
            return 0;
        }
        if (type == Long.TYPE) {
            return 0L;
        }
        if (type == Float.TYPE) {
            return 0.0f;
        }
        return 0.0d;
    }
}

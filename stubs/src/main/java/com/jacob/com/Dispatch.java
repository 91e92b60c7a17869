/*
 * Stand-in for JACOB's com.jacob.com.Dispatch (the Java-COM bridge, Windows only).
 * A call, get or put runs the public method of that name on the stand-in object
 * behind the dispatch; a property get is a call without arguments and a put is
 * a call with one argument.
 */
package com.jacob.com;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Dispatch {

    private final Object target;

    protected Dispatch(Object target) {
        this.target = target;
    }

    Object getTarget() {
        return target;
    }

    public static Variant call(Dispatch dispatch, String name, Object... args) {
        return new Variant(invoke(dispatch, name, args == null ? new Object[0] : args));
    }

    public static Variant get(Dispatch dispatch, String name) {
        return new Variant(invoke(dispatch, name, new Object[0]));
    }

    public static void put(Dispatch dispatch, String name, Object value) {
        invoke(dispatch, name, new Object[] {value});
    }

    /**
     * Does the same as put here, whereas JACOB's putRef assigns the property by reference, a
     * distinct kind of COM property put.
     */
    public static void putRef(Dispatch dispatch, String name, Object value) {
        invoke(dispatch, name, new Object[] {value});
    }

    private static Object invoke(Dispatch dispatch, String name, Object[] args) {
        Object target = dispatch.target;
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Class<?>[] types = method.getParameterTypes();
                Object[] converted = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    converted[i] = convert(args[i], types[i]);
                }
                try {
                    return method.invoke(target, converted);
                } catch (InvocationTargetException ex) {
                    throw new ComFailException(name + ": " + ex.getCause(), ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new ComFailException(name + ": " + ex, ex);
                }
            }
        }
        throw new ComFailException("Can't map name to dispid: " + name + "/" + args.length, null);
    }

    private static Object convert(Object arg, Class<?> type) {
        if (arg instanceof Variant) {
            arg = ((Variant) arg).toJavaObject();
        }
        if (arg instanceof Dispatch) {
            arg = ((Dispatch) arg).target;
        }
        if (type == int.class) {
            return arg instanceof Boolean ? ((Boolean) arg ? -1 : 0) : ((Number) arg).intValue();
        }
        if (type == boolean.class) {
            return arg instanceof Number ? ((Number) arg).intValue() != 0 : (Boolean) arg;
        }
        if (type == String.class) {
            return arg == null ? "" : arg.toString();
        }
        return arg;
    }

    /** Error of a failed COM call, as JACOB throws it. */
    public static class ComFailException extends RuntimeException {
        ComFailException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}

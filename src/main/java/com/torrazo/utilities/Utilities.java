/*
 * General helpers: null-to-empty substitutes, enum lookup by name, base-2 logarithm and the name
 * of an arbitrary object.
 */
package com.torrazo.utilities;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Utilities {

    private Utilities() {
    }

    public static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public static <T> List<T> nonNull(List<T> list) {
        return list == null ? new ArrayList<T>() : list;
    }

    public static <T> Collection<T> nonNull(Collection<T> collection) {
        return collection == null ? new ArrayList<T>() : collection;
    }

    public static <K, V> Map<K, V> nonNull(Map<K, V> map) {
        return map == null ? new HashMap<K, V>() : map;
    }

    /**
     * The constant of that exact name, or null for a null, blank or unknown name.
     */
    @SuppressWarnings("rawtypes")
    public static <E extends Enum> E valueOf(Class<E> enumClass, String name) {
        if (AltString.isBlank(name)) {
            return null;
        }
        for (E e : enumClass.getEnumConstants()) {
            if (e.name().equals(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The constant of another enum with the same name, or null.
     */
    @SuppressWarnings("rawtypes")
    public static <E extends Enum> E valueOf(Class<E> enumClass, Enum<?> other) {
        return other == null ? null : valueOf(enumClass, other.name());
    }

    /**
     * The least n with 2^n at least x, so 1 gives 0, 0x1000 gives 12 and 0x1001 gives 13; 0 and
     * negative numbers give 0.
     */
    public static long log2Ceil(long x) {
        if (x <= 1) {
            return 0;
        }
        return 64 - Long.numberOfLeadingZeros(x - 1);
    }

    /**
     * The result of the object's public getName() when it has one that returns a String, else
     * null.
     */
    public static String getName(Object o) {
        if (o == null) {
            return null;
        }
        try {
            Method m = o.getClass().getMethod("getName");
            if (m.getReturnType() == String.class) {
                return (String) m.invoke(o);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // no usable name
        }
        return null;
    }
}

/*
 * Small helpers: the boxed form of primitive classes and a count of repeated element names.
 */
package com.torrazo.sopcmodel.internal.util;

import com.torrazo.entityinterfaces.IElement;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public final class Misc {

    private Misc() {
    }

    /**
     * int.class gives Integer.class and so on; other classes come back unchanged.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> upgradePrimitiveType(Class<T> c) {
        if (c == null || !c.isPrimitive()) {
            return c;
        }
        Class<?> boxed;
        if (c == int.class) {
            boxed = Integer.class;
        } else if (c == long.class) {
            boxed = Long.class;
        } else if (c == boolean.class) {
            boxed = Boolean.class;
        } else if (c == double.class) {
            boxed = Double.class;
        } else if (c == float.class) {
            boxed = Float.class;
        } else if (c == short.class) {
            boxed = Short.class;
        } else if (c == byte.class) {
            boxed = Byte.class;
        } else if (c == char.class) {
            boxed = Character.class;
        } else {
            boxed = Void.class;
        }
        return (Class<T>) boxed;
    }

    /**
     * Each name that more than one of the elements carries, with how many carry it, in name
     * order; elements without a name are not counted.
     */
    public static <T extends IElement> Map<String, Integer> checkForDuplicateNames(Collection<T> elements, Class<T> kind) {
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (T e : elements) {
            if (kind.isInstance(e) && e.getName() != null) {
                counts.merge(e.getName(), 1, Integer::sum);
            }
        }
        Map<String, Integer> result = new LinkedHashMap<String, Integer>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            if (e.getValue() > 1) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }
}

/*
 * Holds a table of Conversion objects keyed by source and target class and uses it to convert
 * values, handling same-class and enum cases before the table. getBasicConverter builds converters
 * preloaded from Basics and CollectionConversions, either a shared cached instance frozen against
 * additions or a fresh one callers may extend. canConvert repeats the checks of convert without
 * converting, and classForName maps a type name to a Class through primitive names, the registered
 * classes and then Class.forName.
 */
package com.torrazo.sopcmodel.internal.conversions;

import com.torrazo.sopcmodel.internal.util.Map2;
import com.torrazo.sopcmodel.internal.util.Misc;
import com.torrazo.utilities.AltConsole;
import com.torrazo.utilities.Utilities;

import java.util.List;

public final class Converter {

    static public Converter getBasicConverter() {
        return getBasicConverter(false);
    }


    private static Converter newBasicConverter() {
        Converter result = new Converter();
        Basics.addBasicConversions(result);
        CollectionConversions.addCollectionConversions(result);
        return result;
    }

    private static Converter  basicConverter = null;
    /**
     * With false, the first call builds and freezes one shared converter that later calls return,
     * so no caller can add to it; with true, each call builds a new, still extendable converter.
     */
    static public Converter getBasicConverter(boolean allowMoreToBeAdded) {
        Converter result = null;
        if (allowMoreToBeAdded) {
            result = newBasicConverter();
        } else {
            if (basicConverter == null) {
                basicConverter = newBasicConverter();
                basicConverter.dontAllowMoreConversions();
            }
            result = basicConverter;
        }
        return result;
    }


    /**
     * Looked up by the (from, to) pair that each Conversion reports through getFrom and getTo.
     */
    private Map2<Class, Class, Conversion> conversions;


    private boolean allowMoreToBeAdded = true;

    public Converter() {
        conversions = new Map2<Class, Class, Conversion>();
    }

    private void addConversion(Conversion conversion) {
        Class<?> from = conversion.getFrom();
        Class<?> to = conversion.getTo();
        conversions.put(from, to, conversion);
    }

    public void dontAllowMoreConversions() {
        allowMoreToBeAdded = false;
    }


    /**
     * Instantiates reflectively, so the class needs an accessible no-argument constructor; after
     * dontAllowMoreConversions it throws Error instead.
     */
    public final void addConversion(Class<? extends Conversion> conversionClass) {
        if (!allowMoreToBeAdded) {
            throw new Error("unmodifiable converter");
        }
        try {
            Conversion conversion = conversionClass.newInstance();
            addConversion(conversion);
        } catch (InstantiationException e) {
            AltConsole.die(e);
        } catch (IllegalAccessException e) {
            AltConsole.die(e);
        }
    }


    public final boolean canConvert(Object from, Class fromClass, Class toClass) {
        fromClass = Misc.upgradePrimitiveType(fromClass);
        toClass = Misc.upgradePrimitiveType(toClass);

        boolean result = true;

        Conversion conversion = conversions.get(fromClass, toClass);
        // Starts true, requires a registered conversion, then accepts same-class pairs regardless;
        // the enum rules below can only add to that.
        result &= conversion != null;
        result |= fromClass.equals(toClass);

        boolean fromIsEnum = Enum.class.isAssignableFrom(fromClass);
        boolean toIsEnum = Enum.class.isAssignableFrom(toClass);

        if (fromIsEnum && toClass == String.class) {
            result|=true;
        }
        if (toIsEnum && fromClass == String.class) {
            result|=true;
        }
        if (fromIsEnum && toIsEnum) {
            result|=true;
        }

        // Last, a non-null from must be an instance of fromClass; with the basic converter, (5,
        // String, Integer) finds StringToInteger yet yields false because 5 is not a String.
        result&=(from == null) || (fromClass.isInstance(from));


        return result;
    }

    public final boolean canConvert(Class fromClass, Class toClass) {
        return canConvert(null, fromClass, toClass);
    }



    /**
     * Returns null when no conversion is registered for the pair, which looks the same as a null
     * result, so canConvert is how to tell them apart.
     */
    @SuppressWarnings("unchecked")
    public final <T> T convert(Object from, Class fromClass, Class<T> toClass, boolean preferHex) {
        fromClass = Misc.upgradePrimitiveType(fromClass);
        toClass = Misc.upgradePrimitiveType(toClass);

        {

            // A null from is let through; any other value must already be an instance of the
            // upgraded fromClass.
            if (!((fromClass.isInstance(from)) || (from == null))) {
                throw new IllegalArgumentException("object is not a " + fromClass.getName());
            }
        }

        if (fromClass.equals(toClass)) {
            return toClass.cast(from);
        }

        boolean fromIsEnum = Enum.class.isAssignableFrom(fromClass);
        boolean toIsEnum = Enum.class.isAssignableFrom(toClass);

        if (fromIsEnum && toClass == String.class) {
            if (from == null) {
                return null;
            }
            // Uses name(), so any override of toString on the enum is ignored.
            return (T) ((Enum) from).name();
        }
        if (toIsEnum && fromClass == String.class) {
            return (T) Utilities.valueOf((Class<Enum>) toClass, (String) from);
        }

        if (fromIsEnum && toIsEnum) {
            return (T) Utilities.valueOf((Class<Enum>) toClass, (Enum) from);
        }


        T result = null;
        Conversion conversion = conversions.get(fromClass, toClass);
        if (conversion != null) {
            // toClass.cast throws ClassCastException if the conversion returns another type, so
            // each getTo must match what its convert returns.
            result = toClass.cast(conversion.convert(from, preferHex));
        }

        return result;
    }

    public final <T> T convert(Object from, Class fromClass, Class<T> toClass) {
        return convert(from, fromClass, toClass, false);
    }

    public Class classForName(String name) {
        Class result=null;

        // first, check for primitive types
        Class[] prims = new Class[]{int.class, long.class, float.class, double.class, boolean.class, char.class, byte.class, short.class};
        // Primitive names match exactly and case-sensitively: "int" gives int.class, while "Int"
        // falls through.
        for (Class prim:prims) {
            if (prim.getName().equals(name)) {
                return prim;
            }
        }

        // check conversions
        List<Map2.Entry2<Class,Class,Conversion>> conversionsEntries = conversions.entries();
        for (Map2.Entry2<Class,Class,Conversion> e:conversionsEntries) {
            Class k1 = e.getKey1();
            Class k2 = e.getKey2();
            // Registered classes match by simple name ignoring case; with the basic converter
            // "integer" gives Integer.class and "string[]" gives String[].class, and the first hit
            // in entries() order wins.
            if (k1.getSimpleName().equalsIgnoreCase(name)) {
                return k1;
            }
            if (k2.getSimpleName().equalsIgnoreCase(name)) {
                return k2;
            }
        }

        try {
            result = Class.forName(name);
        } catch (ClassNotFoundException e) {
            // An unknown name yields Object.class instead of an exception.
            result =  Object.class;
        }
        return result;
    }

}

/*
 * One conversion from values of one class to another; Converter keys them by getFrom and getTo.
 */
package com.torrazo.sopcmodel.internal.conversions;

public abstract class Conversion {

    @SuppressWarnings("rawtypes")
    public abstract Class getFrom();

    @SuppressWarnings("rawtypes")
    public abstract Class getTo();

    public abstract Object convert(Object x);

    /**
     * Conversions that can write hexadecimal override this; the others ignore the flag.
     */
    public Object convert(Object x, boolean preferHex) {
        return convert(x);
    }
}

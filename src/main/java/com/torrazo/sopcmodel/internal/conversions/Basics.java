/*
 * Defines the built-in scalar conversions between strings and the boxed primitives, BigInteger,
 * Boolean and Character, each as a Conversion subclass that reports its source and target through
 * getFrom and getTo. Two abstract bases supply the shared half: XToString fixes the target as
 * String and formats with toString, and StringToX fixes the source as String. The
 * integer-to-string classes also take a preferHex flag, which Converter.convert passes through,
 * and choose a hex width per type. addBasicConversions registers the concrete classes with a
 * Converter by class object, so each relies on its implicit public no-argument constructor.
 */
package com.torrazo.sopcmodel.internal.conversions;

import com.torrazo.utilities.AltString;

import java.math.BigInteger;

public final class Basics {

    /**
     * The one-argument convert here formats with toString, so it throws NullPointerException for a
     * null x; the Float, Double, Boolean, Character and BigInteger conversions use it unchanged.
     */
    abstract static class XToString extends Conversion {

        @Override
        public Class getTo() { return String.class; }

        @Override
        public String convert(Object x) {
            return x.toString();
        }
    }

    public static final class ByteToString extends XToString {
        @Override
        public Class getFrom() {
            return Byte.class;
        }

        /**
         * Converter.convert reaches this form with its preferHex flag; the byte widens to long
         * with sign extension, so -1 arrives as -1L rather than 255, and the width passed is 2.
         */
        public String convert(Object x, boolean preferHex) {
            String result;
            Byte i = (Byte) x;
            if (preferHex) {
                result = AltString.longTo0xHexString(i.byteValue(), 2);
            } else {
                result = i.toString();
            }
            return result;
        }

        /**
         * The one-argument form never produces hex.
         */
        public String convert(Object x) {
            return convert(x, false);
        }
    }

    public static final class ShortToString extends XToString {
        @Override
        public Class getFrom() {
            return Short.class;
        }

        /**
         * Same scheme as the byte case with width 4; the short is sign-extended to long first.
         */
        public String convert(Object x, boolean preferHex) {
            String result;
            Short i = (Short) x;
            if (preferHex) {
                result = AltString.longTo0xHexString(i.shortValue(), 4);
            } else {
                result = i.toString();
            }
            return result;
        }

        public String convert(Object x) {
            return convert(x, false);
        }
    }

    public static final class IntegerToString extends XToString {
        @Override
        public Class getFrom() {
            return Integer.class;
        }

        /**
         * Width 8 for ints; a negative int is sign-extended, so its long value is passed, not its
         * unsigned 32-bit value.
         */
        public String convert(Object x, boolean preferHex) {
            String result;
            Integer i = (Integer) x;
            if (preferHex) {
                result = AltString.longTo0xHexString(i.intValue(), 8);
            } else {
                result = i.toString();
            }
            return result;
        }

        public String convert(Object x) {
            return convert(x, false);
        }
    }

    public static final class LongToString extends XToString {
        @Override
        public Class getFrom() {
            return Long.class;
        }

        /**
         * Width comes from the magnitude: 4 up to 0xFFFF, 8 up to 0xFFFFFFFF, 16 above. For
         * example 0x12345 exceeds 0xFFFF but not 0xFFFFFFFF, so it gets width 8. A negative value
         * fails both tests and keeps width 4. Unboxing l throws NullPointerException for a null x.
         */
        public String convert(Object x, boolean preferHex) {
            String result;
            Long l = (Long) x;
            if (preferHex) {
                int width = 4;
                if (l > 0xFFFFL) {
                    width = 8;
                }
                // This test runs after the first, so a value above both thresholds ends at 16.
                if (l > 0xFFFFFFFFL) {
                    width = 16;
                }
                result = AltString.longTo0xHexString(l,width);
            } else {
                result = l.toString();
            }
            return result;
        }

        public String convert(Object x) {
            return convert(x, false);
        }
    }

    public static final class FloatToString extends XToString {
        @Override
        public Class getFrom() {
            return Float.class;
        }

    }


    public static final class DoubleToString extends XToString {
        @Override
        public Class getFrom() {
            return Double.class;
        }

    }


    public static final class BooleanToString extends XToString {

        @Override
        public Class getFrom() {
            return Boolean.class;
        }


    }

    public static final class CharacterToString extends XToString {
        @Override
        public Class getFrom() {
            return Character.class;
        }


    }

    public static final class BigToString extends XToString {
        @Override
        public Class getFrom() {
            return BigInteger.class;
        }
    }


    /**
     * Fixes only the source class; subclasses supply getTo and convert.
     */
    abstract static class StringToX extends Conversion {

        @Override
        public Class getFrom() {
            return String.class;
        }

    }


    public static final class StringToByte extends StringToX {
        @Override
        public Class getTo() {
            return Byte.class;
        }

        /**
         * Number formats and failure behaviour are left to AltString.stringToByte.
         */
        public Byte convert(Object x) {
            return AltString.stringToByte((String) x);
        }
    }

    public static final class StringToShort extends StringToX {
        @Override
        public Class getTo() {
            return Short.class;
        }

        public Short convert(Object x) {
            return AltString.stringToShort((String) x);
        }
    }

    public static final class StringToInteger extends StringToX {
        @Override
        public Class getTo() {
            return Integer.class;
        }

        public Integer convert(Object x) {
            return AltString.stringToInt((String) x);
        }
    }

    public static class StringToLong extends StringToX {
        @Override
        public Class getTo() {
            return Long.class;
        }

        public Long convert(Object x) {
            return AltString.stringToLong((String) x);
        }
    }


    public static final class StringToFloat extends StringToX {
        @Override
        public Class getTo() {
            return Float.class;
        }

        /**
         * Parses as double and then narrows, so the text is rounded to the nearest float; for
         * example "0.1" gives 0.1f, not the double 0.1.
         */
        public Float convert(Object x) {
            return (float) AltString.stringToDouble((String) x);
        }
    }

    public static final class StringToDouble extends StringToX {
        @Override
        public Class getTo() {
            return Double.class;
        }

        public Double convert(Object x) {
            return AltString.stringToDouble((String) x);
        }
    }


    public static final class StringToBoolean extends StringToX {
        @Override
        public Class getTo() {
            return Boolean.class;
        }

        public Boolean convert(Object x) {
            return AltString.stringToBoolean((String) x);
        }
    }


    public static final class StringToCharacter extends StringToX {
        @Override
        public Class getTo() {
            return Character.class;
        }

        public Character convert(Object x) {
            // Keeps only the first character and ignores the rest; an empty string throws
            // StringIndexOutOfBoundsException.
            return ((String) x).charAt(0);
        }
    }


    public static final class StringToBig extends StringToX {
        @Override
        public Class getTo() {
            return BigInteger.class;
        }

        /**
         * Declared to return Object, unlike its siblings, but the value is the BigInteger from
         * AltString.stringToBig.
         */
        public Object convert(Object x) {
            return AltString.stringToBig((String) x);
        }
    }

    /**
     * Registers the eighteen concrete classes, nine in each direction, leaving out the abstract
     * bases; Converter.addConversion instantiates each one and throws Error if c has been frozen
     * by dontAllowMoreConversions.
     */
    static public void addBasicConversions(Converter c) {
        c.addConversion(Basics.ByteToString.class);
        c.addConversion(Basics.ShortToString.class);
        c.addConversion(Basics.IntegerToString.class);
        c.addConversion(Basics.LongToString.class);
        c.addConversion(Basics.FloatToString.class);
        c.addConversion(Basics.DoubleToString.class);
        c.addConversion(Basics.BooleanToString.class);
        c.addConversion(Basics.CharacterToString.class);
        c.addConversion(Basics.BigToString.class);

        c.addConversion(Basics.StringToByte.class);
        c.addConversion(Basics.StringToShort.class);
        c.addConversion(Basics.StringToInteger.class);
        c.addConversion(Basics.StringToLong.class);
        c.addConversion(Basics.StringToFloat.class);
        c.addConversion(Basics.StringToDouble.class);
        c.addConversion(Basics.StringToBoolean.class);
        c.addConversion(Basics.StringToCharacter.class);
        c.addConversion(Basics.StringToBig.class);
    }
}

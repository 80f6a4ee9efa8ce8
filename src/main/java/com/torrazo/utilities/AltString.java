/*
 * String helpers: blank tests, joining, quoting, null-safe equality, hex formatting and parsing of
 * numbers and booleans. The parsers accept the radix prefixes 0x (hex), 0b (binary) and 0o
 * (octal), an optional sign, and underscores between digits, so "0x10", "16" and "0b1_0000" all
 * give 16. Text that is not a number throws NumberFormatException.
 */
package com.torrazo.utilities;

import java.math.BigInteger;
import java.util.List;

public final class AltString {

    private AltString() {
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean aintBlank(String s) {
        return !isBlank(s);
    }

    /**
     * Null-safe: two nulls are equal, a null and a string are not.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Joins the pieces with the separator; a null list gives the empty string and null pieces
     * print as "null".
     */
    public static String join(List<String> pieces, String separator) {
        if (pieces == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String piece : pieces) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(piece);
            first = false;
        }
        return sb.toString();
    }

    /**
     * Wraps the text in double quotes, escaping backslashes and quotes inside it; null gives the
     * unquoted word null.
     */
    public static String quote(String s) {
        if (s == null) {
            return "null";
        }
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * "0x" followed by at least width uppercase hex digits of the value's two's complement, so
     * (255, 4) gives 0x00FF and (-1, 2) gives 0xFFFFFFFFFFFFFFFF.
     */
    public static String longTo0xHexString(long value, int width) {
        StringBuilder digits = new StringBuilder(Long.toHexString(value).toUpperCase());
        while (digits.length() < width) {
            digits.insert(0, '0');
        }
        return "0x" + digits;
    }

    public static String longTo0xHexString(Long value, int width) {
        return longTo0xHexString(value.longValue(), width);
    }

    public static BigInteger stringToBig(String s) {
        if (s == null) {
            throw new NumberFormatException("null");
        }
        String t = s.trim().replace("_", "");
        boolean negative = t.startsWith("-");
        if (negative || t.startsWith("+")) {
            t = t.substring(1);
        }
        int radix = 10;
        String lower = t.toLowerCase();
        if (lower.startsWith("0x")) {
            radix = 16;
        } else if (lower.startsWith("0b")) {
            radix = 2;
        } else if (lower.startsWith("0o")) {
            radix = 8;
        }
        if (radix != 10) {
            t = t.substring(2);
        }
        if (t.isEmpty() || t.startsWith("-") || t.startsWith("+")) {
            throw new NumberFormatException("not a number: " + s);
        }
        BigInteger result = new BigInteger(t, radix);
        return negative ? result.negate() : result;
    }

    /**
     * Hex and binary text may give the two's complement of a long, so "0xFFFFFFFFFFFFFFFF" is -1.
     */
    public static long stringToLong(String s) {
        BigInteger big = stringToBig(s);
        if (big.bitLength() > 64 || (big.bitLength() == 64 && big.signum() < 0)) {
            throw new NumberFormatException("out of range: " + s);
        }
        return big.longValue();
    }

    /**
     * "0xFFFFFFFF" gives -1, as an unsigned 32-bit pattern; anything wider throws.
     */
    public static int stringToInt(String s) {
        long value = stringToLong(s);
        if (value < Integer.MIN_VALUE || value > 0xFFFFFFFFL) {
            throw new NumberFormatException("out of range: " + s);
        }
        return (int) value;
    }

    public static short stringToShort(String s) {
        long value = stringToLong(s);
        if (value < Short.MIN_VALUE || value > 0xFFFFL) {
            throw new NumberFormatException("out of range: " + s);
        }
        return (short) value;
    }

    public static byte stringToByte(String s) {
        long value = stringToLong(s);
        if (value < Byte.MIN_VALUE || value > 0xFFL) {
            throw new NumberFormatException("out of range: " + s);
        }
        return (byte) value;
    }

    /**
     * Integer text with a radix prefix is read as an integer; anything else as a decimal double.
     */
    public static double stringToDouble(String s) {
        if (s == null) {
            throw new NumberFormatException("null");
        }
        String lower = s.trim().toLowerCase();
        if (lower.matches("[-+]?0[xbo].*")) {
            return stringToBig(s).doubleValue();
        }
        return Double.parseDouble(s.trim());
    }

    /**
     * true, yes, on and any non-zero number are true, ignoring case; null, blank and anything else
     * are false.
     */
    public static boolean stringToBoolean(String s) {
        if (isBlank(s)) {
            return false;
        }
        String t = s.trim().toLowerCase();
        if (t.equals("true") || t.equals("yes") || t.equals("on")) {
            return true;
        }
        try {
            return stringToBig(t).signum() != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

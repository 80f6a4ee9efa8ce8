/*
 * Converts lists, arrays and AltNode trees to and from single strings. The list and array
 * conversions share one comma-separated text form: joinWithChar writes each element with its
 * commas escaped by a backslash, and splitWithChar reads it back, turning escaped commas into
 * literal ones, so commas inside elements survive. Integer arrays reuse that form with each piece
 * parsed by AltString.stringToInt. AltNode conversions go through AltNodePTF text instead, and
 * addCollectionConversions registers all ten classes in to-and-from pairs.
 */
package com.torrazo.sopcmodel.internal.conversions;

import com.torrazo.utilities.AltString;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeException;
import com.torrazo.utilities.altNode.AltNodePTF;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class CollectionConversions {

    public static final class StringListToString extends Conversion {

        /**
         * Registered under the raw List class; the elements must be Strings, since the loop in
         * joinWithChar casts each one and throws ClassCastException otherwise.
         */
        public Class<?> getFrom() {
            return List.class;
        }

        public Class<?> getTo() {
            return String.class;
        }

        /**
         * For example ["a,b", "c"] becomes "a\,b,c", and an empty list becomes the empty string.
         */
        public Object convert(Object x) {
            List<String> p = (List<String>) x;
            return joinWithChar(p, ',');
        }
    }

    public static final class StringToStringList extends Conversion {
        public Class<?> getTo() {
            return List.class;
        }

        public Class<?> getFrom() {
            return String.class;
        }

        /**
         * The empty string gives an empty list, matching what StringListToString writes for one.
         */
        public Object convert(Object x) {
            String listy = (String) x;
            return splitWithChar(listy, ',');
        }
    }

    public static final class StringArrayToString extends Conversion {
        public Class<?> getFrom() {
            return String[].class;
        }

        public Class<?> getTo() {
            return String.class;
        }

        public Object convert(Object x) {
            String[] a = (String[]) x;
            // Copied into a Vector because joinWithChar takes a List; null elements come out as
            // empty pieces.
            Vector<String> v = new Vector<String>();
            for (String s : a) {
                v.add(s);
            }
            return joinWithChar(v, ',');
        }
    }

    public static final class StringToStringArray extends Conversion {
        public Class<?> getTo() {
            return String[].class;
        }

        public Class<?> getFrom() {
            return String.class;
        }

        public Object convert(Object x) {
            String listy = (String) x;
            List<String> resultL = splitWithChar(listy, ',');
            return resultL.toArray(new String[0]);
        }
    }

    public static final class IntegerArrayToString extends Conversion {
        public Class<?> getFrom() {
            return Integer[].class;
        }

        public Class<?> getTo() {
            return String.class;
        }

        public Object convert(Object x) {
            Integer[] a = (Integer[]) x;
            List<String> v = new ArrayList<String>();
            // Each Integer is unboxed into the loop variable, so a null element throws
            // NullPointerException; the pieces are plain decimal and never need escaping.
            for (int i : a) {
                String s = "" + i;
                v.add(s);
            }
            return joinWithChar(v, ',');
        }
    }

    public static final class StringToIntegerArray extends Conversion {
        public Class<?> getFrom() {
            return String.class;
        }

        public Class<?> getTo() {
            return Integer[].class;
        }

        public Object convert(Object x) {
            String listy = (String) x;
            List<String> resultL = splitWithChar(listy, ',');
            Integer[] result = new Integer[resultL.size()];
            for (int i = 0; i < result.length; i++) {
                // Pieces are not trimmed, so "1, 2" passes " 2" to AltString.stringToInt.
                result[i] = AltString.stringToInt(resultL.get(i));
            }
            return result;
        }
    }

    public static final class IntArrayToString extends Conversion {
        public Class<?> getFrom() {
            return int[].class;
        }

        public Class<?> getTo() {
            return String.class;
        }

        public Object convert(Object x) {
            int[] a = (int[]) x;
            List<String> v = new ArrayList<String>();
            for (int i : a) {
                String s = "" + i;
                v.add(s);
            }
            return joinWithChar(v, ',');
        }
    }

    public static final class StringToIntArray extends Conversion {
        public Class<?> getFrom() {
            return String.class;
        }

        public Class<?> getTo() {
            return int[].class;
        }

        public Object convert(Object x) {
            String listy = (String) x;
            List<String> resultL = splitWithChar(listy, ',');
            int[] result = new int[resultL.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = AltString.stringToInt(resultL.get(i));
            }
            return result;
        }
    }

    /**
     * Prefixes each occurrence of c with a backslash, e.g. "a,b" with ',' gives "a\,b"; null
     * passes through so joinWithChar can substitute the empty string.
     */
    private static String escapeACharacter(String s, char c) {
        if (s == null) {
            return null;
        }
        String pattern = "" + c;
        String replacement = "\\" + c;
        return s.replace(pattern, replacement);
    }

    /**
     * didAny puts c only between pieces, so there is no leading or trailing separator; a list
     * holding one null or empty element also yields the empty string.
     */
    protected static String joinWithChar(List<String> strings, char c) {
        StringBuffer resultB = new StringBuffer();
        boolean didAny = false;
        for (String piece : strings) {
            if (didAny) {
                resultB.append(c);
            }
            piece = escapeACharacter(piece, c);
            if (piece == null) {
                piece = "";
            }
            resultB.append(piece);
            didAny = true;
        }
        return resultB.toString();
    }

    /**
     * Splits on the given character; a backslash-escaped occurrence of it stays inside its piece.
     */
    protected static List<String> splitWithChar(String listy, char c) {
        // Escaped separators are swapped for this placeholder so the split below cannot cut at
        // them, then swapped back in each piece.
        String unlikely = "--unlikely--";
        // The regex is a literal backslash followed by c in a character class; e.g. "a\,b,c"
        // becomes "a--unlikely--b,c".
        String s = listy.replaceAll("\\\\[" + c + "]", unlikely);
        // The limit -1 keeps trailing empty pieces, so "a,," gives ["a", "", ""]; "a--unlikely--b,c"
        // splits into two pieces, restored below to "a,b" and "c".
        String[] stringsA = s.split("[" + c + "]", -1);
        // Splitting the empty string yields one empty piece; turning it into no pieces lets empty
        // text and an empty list map onto each other.
        if ((stringsA.length == 1) && (stringsA[0].length() == 0)) {
            stringsA = new String[0];
        }
        List<String> result = new Vector<String>();
        for (String aString : stringsA) {
            aString = aString.replaceAll(unlikely, "" + c);
            result.add(aString);
        }
        return result;
    }


    public static final class StringToAltNode extends Conversion {

        public Class<?> getTo() {
            return AltNode.class;
        }

        public Class<?> getFrom() {
            return String.class;
        }


        public Object convert(Object x) {
            String s = (String) x;
            AltNode result;
            try {
                // A parse failure is not reported: the exception is swallowed and null is
                // returned.
                result = AltNodePTF.ptfFromString(s);
            } catch (AltNodeException e) {
                result = null;
            }
            if (result != null) {
                int topKind = result.getKind();
                // When the parsed node is a root, its first child is returned in its place.
                if (topKind == AltNode.KIND_ROOT) {
                    result = result.getChild(0);
                }
            }
            return result;
        }
    }

    public static final class AltNodeToString extends Conversion {

        public Class<?> getTo() {
            return String.class;
        }

        public Class<?> getFrom() {
            return AltNode.class;
        }

        public Object convert(Object x) {
            AltNode a = (AltNode) x;
            return AltNodePTF.toPTFString(a);
        }
    }


    /**
     * Like addBasicConversions, this fails with Error if c no longer accepts conversions.
     */
    static public void addCollectionConversions(Converter c) {


        c.addConversion(CollectionConversions.StringListToString.class);
        c.addConversion(CollectionConversions.StringToStringList.class);

        c.addConversion(CollectionConversions.StringArrayToString.class);
        c.addConversion(CollectionConversions.StringToStringArray.class);

        c.addConversion(CollectionConversions.IntegerArrayToString.class);
        c.addConversion(CollectionConversions.StringToIntegerArray.class);

        c.addConversion(CollectionConversions.IntArrayToString.class);
        c.addConversion(CollectionConversions.StringToIntArray.class);

        c.addConversion(CollectionConversions.AltNodeToString.class);
        c.addConversion(CollectionConversions.StringToAltNode.class);
    }

}

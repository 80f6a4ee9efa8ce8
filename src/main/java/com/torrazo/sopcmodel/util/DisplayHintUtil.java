/*
 * Looks up display hints, which are strings holding an EDisplayHint name that may be followed by a
 * colon and a value, such as COLUMNS:3. A lookup can start from an extensible object, its
 * IDisplayHints extension or the raw list. Each level turns a null into false or an empty string
 * and otherwise passes down to the list form. Names are matched by converting the part before the
 * first colon to an enum constant, and values are taken from the text after that colon.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.librarianinterfaces.IExtensible;
import com.torrazo.sopcmodel.extensions.IDisplayHints;
import com.torrazo.utilities.Utilities;

import java.util.List;

public class DisplayHintUtil {

    public static boolean hasHint(IExtensible extensible, EDisplayHint hint) {
        if (extensible == null) {
            return false;
        }
        IDisplayHints displayHints = extensible.getExtension(IDisplayHints.class);
        return hasHint(displayHints, hint);
    }

    public static boolean hasHint(IDisplayHints displayHints, EDisplayHint hint) {
        if (displayHints != null) {
            List<String> hints = displayHints.getDisplayHints();
            return hasHint(hints, hint);
        }
        return false;
    }

    /**
     * Returns true as soon as one entry's name part converts to the given hint.
     */
    public static boolean hasHint(List<String> hints, EDisplayHint hint) {
        if (hints != null) {
            for (String hintString : hints) {
                hintString = getHintName(hintString);
                EDisplayHint hintValue = Utilities.valueOf(EDisplayHint.class, hintString);
                if (hintValue == hint) {
                    return true;
                }
            }
        }
        return false;
    }

    public static EDisplayHint getHintEnum(String hint) {
        String hintName = getHintName(hint);
        return Utilities.valueOf(EDisplayHint.class, hintName);
    }
    
    /**
     * Cuts at the first colon, so COLUMNS:3 gives COLUMNS; a string without a colon is returned
     * whole.
     */
    private static String getHintName(String string) {
        int colon = string.indexOf(':');
        if (colon != -1) {
            string = string.substring(0, colon);
        }
        return string;
    }

    /**
     * A null extensible or a missing extension gives an empty string, the same result as a hint
     * that is present but has no value.
     */
    public static String getHintValue(IExtensible extensible, EDisplayHint hint) {
        if (extensible == null) {
            return "";
        }
        IDisplayHints displayHints = extensible.getExtension(IDisplayHints.class);
        return getHintValue(displayHints, hint);
    }

    public static String getHintValue(IDisplayHints displayHints, EDisplayHint hint) {
        if (displayHints == null) {
            return "";
        }
        List<String> hints = displayHints.getDisplayHints();
        return getHintValue(hints, hint);
    }

    /**
     * The first entry whose name matches wins; later duplicates are ignored.
     */
    public static String getHintValue(List<String> hints, EDisplayHint hint) {
        String value = "";
        if (hints != null) {
            for (String entry : hints) {
                String name = getHintName(entry);
                EDisplayHint entryHint = Utilities.valueOf(EDisplayHint.class, name);
                if (entryHint == hint) {
                    value = getHintValue(entry);
                    break;
                }
            }
        }
        return value;
    }

    /**
     * For TEXT:abc the name TEXT has 4 characters and the length 8 exceeds 5, so abc is returned;
     * TEXT: and TEXT both give an empty string.
     */
    public static String getHintValue(String hint) {
        String name = DisplayHintUtil.getHintName(hint);
        String value = "";
        if (hint.length() > name.length() + 1) value = hint.substring(name.length() + 1);
        return value;
    }
}

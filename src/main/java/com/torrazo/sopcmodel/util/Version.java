/*
 * A version made of dotted numbers. create reads the leading numbers of a text, so "9.1 build 350"
 * gives 9.1 and text without a leading number gives 0.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.librarianinterfaces.IVersion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Version implements IVersion {

    private static final Pattern NUMBERS = Pattern.compile("\\s*(\\d+(\\.\\d+)*)");

    private final String numbers;

    private Version(String numbers) {
        this.numbers = numbers;
    }

    public static Version create(String text) {
        Matcher m = NUMBERS.matcher(text == null ? "" : text);
        return new Version(m.lookingAt() ? m.group(1) : "0");
    }

    /**
     * The text another version is known by, which create reads back to an equal version.
     */
    public static String toString(IVersion version) {
        return version.getShortString();
    }

    @Override
    public String getShortString() {
        return numbers;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && ((Version) o).numbers.equals(numbers);
    }

    @Override
    public int hashCode() {
        return numbers.hashCode();
    }

    @Override
    public String toString() {
        return numbers;
    }
}

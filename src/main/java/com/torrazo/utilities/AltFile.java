/*
 * File path helpers.
 */
package com.torrazo.utilities;

import java.io.File;

public final class AltFile {

    private AltFile() {
    }

    /**
     * The absolute path of a file, with forward slashes on every platform; null gives null.
     */
    public static String getAbsolutePath(File file) {
        if (file == null) {
            return null;
        }
        return file.getAbsolutePath().replace(File.separatorChar, '/');
    }

    public static String getAbsolutePath(String path) {
        return path == null ? null : getAbsolutePath(new File(path));
    }
}

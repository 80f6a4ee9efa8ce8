/*
 * Reports conditions that the program cannot recover from.
 */
package com.torrazo.utilities;

public final class AltConsole {

    private AltConsole() {
    }

    /**
     * Prints the cause to standard error and stops the caller by throwing an Error that wraps it.
     */
    public static void die(Throwable cause) {
        System.err.println("fatal: " + cause);
        throw new Error(cause);
    }
}

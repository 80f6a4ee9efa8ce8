/*
 * An unchecked error for states the model should never reach.
 */
package com.torrazo.sopcmodel.util;

public class SOPCModelError extends Error {

    private static final long serialVersionUID = 1L;

    public SOPCModelError(String message) {
        super(message);
    }

    public static void toss(String message) {
        throw new SOPCModelError(message);
    }
}

/*
 * Thrown by the AltNode text parsers when the text is not well formed.
 */
package com.torrazo.utilities.altNode;

public class AltNodeException extends Exception {

    private static final long serialVersionUID = 1L;

    public AltNodeException(String message) {
        super(message);
    }
}

/*
 * Words of PTF text.
 */
package com.torrazo.sopcmodel.ptf;

import com.torrazo.entityinterfaces.IPort;

public final class PTF {

    private PTF() {
    }

    /**
     * input, output or inout; null gives null.
     */
    public static String directionString(IPort.Direction direction) {
        if (direction == null) {
            return null;
        }
        switch (direction) {
            case INPUT:
                return "input";
            case OUTPUT:
                return "output";
            default:
                return "inout";
        }
    }
}

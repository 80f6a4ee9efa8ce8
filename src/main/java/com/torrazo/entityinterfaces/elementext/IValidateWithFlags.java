/*
 * An element whose own checks depend on the kind of fabric the system is built for.
 */
package com.torrazo.entityinterfaces.elementext;

import com.torrazo.entityinterfaces.message.IMessageLogger;

import java.util.Set;

public interface IValidateWithFlags {

    /**
     * EUROPA is the classic (SOPC) fabric, MERLIN the newer (QSYS) one.
     */
    public enum Flag {
        EUROPA,
        MERLIN
    }

    public boolean validate(IMessageLogger logger, Set<Flag> flags);
}

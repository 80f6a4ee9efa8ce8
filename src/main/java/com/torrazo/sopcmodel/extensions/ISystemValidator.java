/*
 * Plug-in contract for a whole-system check that takes the system module, a fabric mode and a
 * logger, and returns a boolean. The mode is the same Ensemble enum that reset validation branches
 * on.
 */
package com.torrazo.sopcmodel.extensions;

import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem2;
import com.torrazo.sopcmodel.ensemble.Ensemble;

public interface ISystemValidator {

    /**
     * Validate that a system is correct and can be synthesized. Errors should
     * be posted using the IMessageLogger.
     * 
     * @param module
     *            The system to check. Never null.
     * @param fabricMode
     *            The fabric mode. Never null.
     * @param logger
     *            Handler for error messages. Never null.
     * @return True if there are no errors; false if there are.
     */
    public boolean validate(IModuleSystem2 module, Ensemble.EFabricMode fabricMode, IMessageLogger logger);

}

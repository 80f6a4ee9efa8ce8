/*
 * Supplies a shared system validator for tristate conduits whose validate accepts every system.
 * The validator is created lazily on the first call to create() and reused after that.
 */
package com.torrazo.sopcmodel.tristateconduit;

import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem2;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.extensions.ISystemValidator;

public class TristateConduitSystemValidator implements ISystemValidator {

    static TristateConduitSystemValidator singleton = null;

    @Override
    public boolean validate(IModuleSystem2 iModuleSystem, Ensemble.EFabricMode fabricMode, IMessageLogger logger) {
        // Returns true for any system and fabric mode, and writes nothing to the logger.
        return true;
    }
    
    public static ISystemValidator create()
    {
        // The first call builds the shared instance, and every later call returns that same
        // object.
        if (singleton == null)
        {
            singleton = new TristateConduitSystemValidator();
        }
        return singleton;
    }
}

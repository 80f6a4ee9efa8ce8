/*
 * A module that writes its generated files into a directory when a generator asks it to.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.message.IMessageLogger;

import java.io.File;

public interface IModuleGenerateFromIPTB {

    /**
     * Writes the module's files into the directory; true when they were all written.
     */
    public boolean generate(File directory, IMessageLogger logger);
}

package com.torrazo.sopcmodel.extensions;

/**
 * Provides hooks into legacy WYSIWYG modules
 */
public interface ILegacyModuleClass {

    /**
     * Does the class have an external bind program
     * 
     * @return True if it does
     */
    public boolean hasBindProgram();

}

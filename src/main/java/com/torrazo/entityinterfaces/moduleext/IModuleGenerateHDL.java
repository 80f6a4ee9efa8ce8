/*
 * A module that writes its own hardware description.
 */
package com.torrazo.entityinterfaces.moduleext;

import com.torrazo.entityinterfaces.message.IMessageLogger;

public interface IModuleGenerateHDL {

    public enum HDLLanguage {
        VERILOG,
        VHDL
    }

    /**
     * The module's HDL text in the given language.
     */
    public String generateHDL(HDLLanguage language, IMessageLogger logger);
}

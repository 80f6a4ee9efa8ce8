/*
 * Extends IModuleGenerateFromIPTB with a greybox switch; per its doc it is the first step, so set
 * it before the inherited generation calls.
 */
package com.torrazo.sopcmodel.extensions;

import com.torrazo.sopcmodel.util.IModuleGenerateFromIPTB;

public interface IModuleGenerateFromIPTB2 extends IModuleGenerateFromIPTB {

    /**
     * Step 0. Indicate whether greybox is desired or not.  Some files are emitted if greybox is selected.
     * 
     * @param greybox is the result expected to be a compiled greybox (true is yes)
     */
    public void enableGreybox(boolean greybox);


}

/*
 * Contract with one flag: whether to instantiate in the system module.
 */
package com.torrazo.sopcmodel.extensions;

public interface IElementClassExtInstantiateInSystem {

    public boolean isInstantiateInSystemModule();
}

/*
 * A module that holds other modules and the connections between them.
 */
package com.torrazo.entityinterfaces.moduleext;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IModule;

import java.util.List;

public interface IModuleSystem {

    public List<IModule> getModules();

    public List<IConnection> getConnections();
}

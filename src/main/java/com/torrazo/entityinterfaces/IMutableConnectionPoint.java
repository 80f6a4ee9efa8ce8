/*
 * A connection point whose module and ports can be set, as the border points of a system are.
 */
package com.torrazo.entityinterfaces;

public interface IMutableConnectionPoint extends IConnectionPoint {

    public void setModule(IModule module);

    public void addPort(IPort port);

    public void removePort(IPort port);
}

/*
 * A point of a module where connections attach: a type such as "clock", "reset", "avalon",
 * "avalon_tristate", "interrupt", "tristate_conduit" or "nios_custom_instruction", a start
 * (master, source) or an end (slave, sink), and the ports that carry its signals.
 */
package com.torrazo.entityinterfaces;

import java.util.List;

public interface IConnectionPoint extends IElement {

    public String getType();

    public boolean isStart();

    public IModule getModule();

    public List<IPort> getPorts();

    /**
     * True when the point may have more than one connection.
     */
    public boolean isFannable();
}

package com.torrazo.sopcmodel.extensions;

import com.torrazo.entityinterfaces.IConnectionPoint;

/**
 * Represents an element that can control its own auto-connect behavior
 */
public interface IAutoConnector {
    /**
     * In the case of 2 connection point that could possibly be auto connected this sanity check will have to be
     * made programmatically.  The thinking is that certain cp methods will have to be ignored but other things
     * like widths, descriptions and interface types will always be needed.
     * 
     * The conection points are set up in avalon sense, for example from is the data slave and to the data master. 
     * 
     * @param from
     * @param to
     * @return true if the points can connect, false otherwise.
     */
    public boolean shouldConnect(IConnectionPoint from, IConnectionPoint to);
}

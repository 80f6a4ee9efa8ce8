package com.torrazo.sopcmodel.extensions;

import com.torrazo.entityinterfaces.IConnectionPoint;

/**
 * Allows an element to control 2 of its own ConnectionPoints 
 * programatically.
 */
public interface IConnectable {
    /**
     * Are cp1 and cp2 CONNECTABLE programmatically?
     * 
     * @param cp1 the connection point that is the START of a connection
     * @param cp2 the connection point that is the END of a connection
     * @return true if connectable
     */
    public boolean isConnectable(IConnectionPoint cp1, IConnectionPoint cp2);
}

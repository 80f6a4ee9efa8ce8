/*
 * Joins a start connection point to an end connection point of the same type.
 */
package com.torrazo.entityinterfaces;

public interface IConnection extends IElement {

    public IConnectionPoint getStart();

    public void setStart(IConnectionPoint start);

    public IConnectionPoint getEnd();

    public void setEnd(IConnectionPoint end);

    /**
     * The type of the points it joins, such as "clock" or "avalon".
     */
    public String getType();
}

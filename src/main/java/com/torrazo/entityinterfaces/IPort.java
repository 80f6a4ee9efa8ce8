/*
 * One signal of a connection point: its name, the role it plays (such as readdata or clk), its
 * width in bits and its direction.
 */
package com.torrazo.entityinterfaces;

public interface IPort {

    public enum Direction {
        INPUT,
        OUTPUT,
        BIDIR
    }

    public String getName();

    public String getRole();

    public int getWidth();

    public Direction getDirection();

    public IConnectionPoint getConnectionPoint();
}

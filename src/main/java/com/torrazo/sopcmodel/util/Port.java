/*
 * A mutable IPort: name, role, width, direction, the point it belongs to and the list of
 * fragments (pieces of wider signals) it is made of, if any.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IPort;

import java.util.List;

public final class Port implements IPort {

    private String name;
    private String role;
    private int width;
    private Direction direction;
    private IConnectionPoint connectionPoint;
    private List<String> fragmentList;

    public Port(String name, String role, int width, Direction direction) {
        this.name = name;
        this.role = role;
        this.width = width;
        this.direction = direction;
    }

    /**
     * A copy of another port's name, role, width and direction, belonging to no point yet.
     */
    public static Port create(IPort port) {
        Port p = new Port(port.getName(), port.getRole(), port.getWidth(), port.getDirection());
        if (port instanceof Port) {
            p.fragmentList = ((Port) port).fragmentList;
        }
        return p;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    @Override
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public Direction getDirection() {
        return direction;
    }

    @Override
    public IConnectionPoint getConnectionPoint() {
        return connectionPoint;
    }

    public void setConnectionPoint(IConnectionPoint connectionPoint) {
        this.connectionPoint = connectionPoint;
    }

    public List<String> getFragmentList() {
        return fragmentList;
    }

    public void setFragmentList(List<String> fragmentList) {
        this.fragmentList = fragmentList;
    }

    @Override
    public String toString() {
        return name + "(" + role + ", " + width + ", " + direction + ")";
    }
}

/*
 * A connection built from an annotated class: a bean element joining a start point to an end
 * point. Its type is the one set, or else the type of its start (or end) point.
 */
package com.torrazo.sopcmodel.beanelement;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;

public class BeanConnection extends BeanElement implements IConnection {

    private IConnectionPoint start;
    private IConnectionPoint end;
    private String type;

    protected BeanConnection(BeanElementClass<?> elementClass) {
        super(elementClass);
    }

    /**
     * A connection of this plain class from start to end.
     */
    public static BeanConnection create(IConnectionPoint start, IConnectionPoint end) {
        BeanConnection c = BeanElementClass.create(BeanConnection.class).newInstance();
        c.setStart(start);
        c.setEnd(end);
        return c;
    }

    @Override
    public IConnectionPoint getStart() {
        return start;
    }

    @Override
    public void setStart(IConnectionPoint start) {
        IConnectionPoint old = this.start;
        this.start = start;
        fireChangeEvent("start", old, start);
    }

    @Override
    public IConnectionPoint getEnd() {
        return end;
    }

    @Override
    public void setEnd(IConnectionPoint end) {
        IConnectionPoint old = this.end;
        this.end = end;
        fireChangeEvent("end", old, end);
    }

    @Override
    public String getType() {
        if (type != null) {
            return type;
        }
        IConnectionPoint p = start != null ? start : end;
        return p == null ? null : p.getType();
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The section also names both ends by their full names.
     */
    @Override
    public com.torrazo.utilities.altNode.AltNode toAltNode() {
        com.torrazo.utilities.altNode.AltNode node = super.toAltNode();
        node.setValue("start", com.torrazo.sopcmodel.util.ElementUtils.getConnectionPointFullName(start));
        node.setValue("end", com.torrazo.sopcmodel.util.ElementUtils.getConnectionPointFullName(end));
        return node;
    }
}

/*
 * A module built from an annotated class: a bean element that holds named connection points.
 * elaborate gives the module's points; a system overrides it to give its exported points.
 */
package com.torrazo.sopcmodel.beanelement;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IMutableConnectionPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BeanModule extends BeanElement implements IModule {

    private final List<IConnectionPoint> connectionPoints = new CopyOnWriteArrayList<IConnectionPoint>();

    protected BeanModule(BeanElementClass<?> elementClass) {
        super(elementClass);
    }

    /**
     * Adds a point to this module, making the module its owner, and returns it.
     */
    public <P extends IConnectionPoint> P addConnectionPoint(P point) {
        connectionPoints.add(point);
        if (point instanceof IMutableConnectionPoint) {
            ((IMutableConnectionPoint) point).setModule(this);
        }
        fireChangeEvent("connectionPoints", null, point);
        return point;
    }

    public void removeConnectionPoint(IConnectionPoint point) {
        if (connectionPoints.remove(point)) {
            fireChangeEvent("connectionPoints", point, null);
        }
    }

    /**
     * The points this module offers, in the order they were added.
     */
    public List<IConnectionPoint> elaborate() {
        return new ArrayList<IConnectionPoint>(connectionPoints);
    }

    @Override
    public List<IConnectionPoint> getConnectionPoints() {
        return elaborate();
    }
}

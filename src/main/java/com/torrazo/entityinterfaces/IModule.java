/*
 * A module: an element that offers connection points.
 */
package com.torrazo.entityinterfaces;

import java.util.List;

public interface IModule extends IElement {

    public List<IConnectionPoint> getConnectionPoints();
}

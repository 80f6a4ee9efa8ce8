/*
 * A module system that exports some inner connection points as its own.
 */
package com.torrazo.entityinterfaces.moduleext;

import com.torrazo.entityinterfaces.IConnectionPoint;

import java.util.Map;

public interface IModuleSystem2 extends IModuleSystem {

    /**
     * Each exported inner point mapped to the system's own point that stands for it outside.
     */
    public Map<IConnectionPoint, IConnectionPoint> getBorderConnectionPointMap();
}

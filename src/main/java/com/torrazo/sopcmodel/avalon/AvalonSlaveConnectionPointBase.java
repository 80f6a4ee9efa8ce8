/*
 * An Avalon slave: an end point that is addressed in words.
 */
package com.torrazo.sopcmodel.avalon;

import com.torrazo.sopcmodel.beanelement.BeanElementClass;

public class AvalonSlaveConnectionPointBase extends AvalonConnectionPoint {

    protected AvalonSlaveConnectionPointBase(BeanElementClass<?> elementClass) {
        super(elementClass, false);
    }
}

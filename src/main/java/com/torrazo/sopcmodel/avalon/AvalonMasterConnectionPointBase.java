/*
 * An Avalon master: a start point that addresses memory in symbols.
 */
package com.torrazo.sopcmodel.avalon;

import com.torrazo.sopcmodel.beanelement.BeanElementClass;

public class AvalonMasterConnectionPointBase extends AvalonConnectionPoint {

    protected AvalonMasterConnectionPointBase(BeanElementClass<?> elementClass) {
        super(elementClass, true);
    }
}

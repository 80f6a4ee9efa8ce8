package com.torrazo.sopcmodel.extensions;

import com.torrazo.entityinterfaces.IElement;

import java.util.List;

/**
 * The elements that activate an element class should name the dependent
 * elements that must be displayed in the components panel.
 * 
 */
public interface IElementDependents {

    /**
     * The elements that should be displayed as components when components
     * containing this element are displayed.
     * 
     * @return a list of elements that should be displayed as dependent on this
     *         element.
     */
    public List<IElement> getDependentElements();
}

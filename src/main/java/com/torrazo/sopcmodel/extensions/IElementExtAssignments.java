package com.torrazo.sopcmodel.extensions;

import java.util.Map;

/**
 * Elements in an ElementClassExt can provide assignments for the elements
 * without implementing an internal class.
 * 
 */
public interface IElementExtAssignments {
    /**
     * Retrieve a Map or Assignments assigned to this element when the 
     * element is being added.
     * 
     * The Map can have any number of assignments but each property name
     * is expected to match the name of a parameter in the element.
     * 
     * @return a Map. NOT null.
     */
    public Map<String, String> getExtAssignments();
}

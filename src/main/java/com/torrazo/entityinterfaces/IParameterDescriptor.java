/*
 * Describes one parameter of an element: name, Java type, default, and whether it is derived
 * (computed, not set by the user), shown and editable.
 */
package com.torrazo.entityinterfaces;

public interface IParameterDescriptor<T> {

    public String getName();

    public String getDisplayName();

    public Class<T> getType();

    public T getDefaultValue();

    public boolean isDerived();

    public boolean isVisible();

    public boolean isEnabled();
}

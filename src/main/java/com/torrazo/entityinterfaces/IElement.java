/*
 * The base of modules, connections and connection points: a named element of an element class
 * with parameters read and written by name, extensions, change listeners and a tree form.
 */
package com.torrazo.entityinterfaces;

import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.IExtensible;
import com.torrazo.utilities.altNode.AltNode;

import java.beans.PropertyChangeListener;
import java.util.Collection;

public interface IElement extends IExtensible {

    public String getName();

    public void setName(String name);

    public IElementClass<?> getElementClass();

    @SuppressWarnings("rawtypes")
    public Collection<IParameterDescriptor> getParameterDescriptors();

    /**
     * The descriptor of the named parameter, or null.
     */
    public IParameterDescriptor<?> getParameterDescriptor(String name);

    /**
     * The named parameter's value as the given type, converted when it is held as another type.
     * A name the element does not have throws IllegalArgumentException.
     */
    public <T> T getValue(String name, Class<T> type);

    /**
     * Sets the named parameter, converting the value to the parameter's type when needed. A name
     * the element does not have, or a value that cannot be converted, throws
     * IllegalArgumentException.
     */
    public void setValue(String name, Object value);

    /**
     * The value as text, as the Converter writes it; null when it cannot be written as text.
     */
    public String getValueString(String name);

    public void setValueString(String name, String value);

    public void addChangeListener(PropertyChangeListener listener);

    public void removeChangeListener(PropertyChangeListener listener);

    /**
     * Checks the element on its own and reports problems to the logger; true when it found no
     * error.
     */
    public boolean validate(IMessageLogger logger);

    public AltNode toAltNode();
}

/*
 * What modules, connections and connection points built from annotated classes share: a name,
 * the element class, per-instance copies of the class's parameter descriptors, parameter values
 * read and written by name through the properties' accessors (converted with the basic Converter
 * when held as another type), change listeners, extensions and the tree form.
 */
package com.torrazo.sopcmodel.beanelement;

import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.sopcmodel.internal.conversions.Converter;
import com.torrazo.sopcmodel.internal.util.Misc;
import com.torrazo.sopcmodel.util.ParameterDescriptor;
import com.torrazo.utilities.altNode.AltNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BeanElement implements IElement {

    private final BeanElementClass<?> elementClass;
    private final Map<String, ParameterDescriptor> descriptors = new LinkedHashMap<String, ParameterDescriptor>();
    private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<PropertyChangeListener>();
    private final Map<Class<?>, Object> extensions = new HashMap<Class<?>, Object>();
    private String name;
    /**
     * The parameter setValue is writing, and whether its setter fired its own change event, so
     * that setValue fires one only for setters that do not.
     */
    private String settingProperty;
    private boolean firedForSet;

    /**
     * A null element class stands for the class of this object.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected BeanElement(BeanElementClass<?> elementClass) {
        this.elementClass = elementClass != null ? elementClass : BeanElementClass.create((Class) getClass());
        for (Map.Entry<String, BeanElementClass.Property> e : this.elementClass.getProperties().entrySet()) {
            descriptors.put(e.getKey(), e.getValue().descriptor.copy());
        }
        customizeParameterDescriptors(descriptors);
    }

    /**
     * Sets up the element's state after construction; BeanElementClass.newInstance calls it.
     */
    public void init() {
    }

    /**
     * Lets a class change its parameters' descriptors, for example to offer legal values or to ask
     * for system information; it runs during construction, before the subclass's fields are set.
     */
    public void customizeParameterDescriptors(Map<String, ParameterDescriptor> parameterDescriptorMap) {
    }

    /**
     * Parameters without a default take the value they start with.
     */
    void recordDefaults() {
        for (ParameterDescriptor pd : descriptors.values()) {
            if (pd.getDefaultValue() == null) {
                try {
                    pd.setDefaultObject(property(pd.getName()).get(this));
                } catch (RuntimeException e) {
                    // a property that cannot be read yet keeps no default
                }
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        String old = this.name;
        this.name = name;
        fireChangeEvent("name", old, name);
    }

    @Override
    public IElementClass<?> getElementClass() {
        return elementClass;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Collection<IParameterDescriptor> getParameterDescriptors() {
        return new ArrayList<IParameterDescriptor>(descriptors.values());
    }

    @Override
    public ParameterDescriptor getParameterDescriptor(String parameterName) {
        return descriptors.get(parameterName);
    }

    private BeanElementClass.Property property(String parameterName) {
        BeanElementClass.Property p = elementClass.getProperties().get(parameterName);
        if (p == null) {
            throw new IllegalArgumentException(elementClass.getName() + " has no parameter " + parameterName);
        }
        return p;
    }

    @Override
    public <T> T getValue(String parameterName, Class<T> type) {
        return convert(property(parameterName).get(this), type);
    }

    /**
     * The value as the given type; other types go through their text form, so an Integer 5 read
     * as a Long gives 5L. A value that cannot be converted throws IllegalArgumentException.
     */
    static <T> T convert(Object value, Class<T> type) {
        Class<T> t = Misc.upgradePrimitiveType(type);
        if (value == null || t.isInstance(value)) {
            return t.cast(value);
        }
        Converter converter = Converter.getBasicConverter();
        String text = toText(value);
        Object result = text == null ? null : converter.convert(text, String.class, t);
        if (result == null) {
            throw new IllegalArgumentException("cannot convert " + value + " to " + t.getSimpleName());
        }
        return t.cast(result);
    }

    /**
     * The Converter's text for a value, or null when it has none.
     */
    private static String toText(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        Class<?> from = value instanceof List ? List.class : value.getClass();
        Converter converter = Converter.getBasicConverter();
        return converter.canConvert(value, from, String.class) ? converter.convert(value, from, String.class) : null;
    }

    @Override
    public void setValue(String parameterName, Object value) {
        BeanElementClass.Property p = property(parameterName);
        Class<?> type = p.setter.getParameterTypes()[0];
        if (value == null && type.isPrimitive()) {
            throw new IllegalArgumentException(parameterName + " cannot be null");
        }
        Object converted = convert(value, type);
        Object old = p.get(this);
        String outerProperty = settingProperty;
        boolean outerFired = firedForSet;
        settingProperty = parameterName;
        firedForSet = false;
        try {
            p.set(this, converted);
            if (!firedForSet) {
                fireChangeEvent(parameterName, old, p.get(this));
            }
        } finally {
            settingProperty = outerProperty;
            firedForSet = outerFired;
        }
    }

    @Override
    public String getValueString(String parameterName) {
        return toText(property(parameterName).get(this));
    }

    @Override
    public void setValueString(String parameterName, String value) {
        setValue(parameterName, value);
    }

    @Override
    public void addChangeListener(PropertyChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeChangeListener(PropertyChangeListener listener) {
        listeners.remove(listener);
    }

    public List<PropertyChangeListener> getPropertyChangeListeners() {
        return new ArrayList<PropertyChangeListener>(listeners);
    }

    /**
     * Tells the listeners that a property changed; nothing is sent when the old and new values
     * are equal and not null.
     */
    protected void fireChangeEvent(String propertyName, Object oldValue, Object newValue) {
        if (propertyName.equals(settingProperty)) {
            firedForSet = true;
        }
        if (oldValue != null && oldValue.equals(newValue)) {
            return;
        }
        PropertyChangeEvent event = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
        for (PropertyChangeListener listener : listeners) {
            listener.propertyChange(event);
        }
    }

    public <E> void addExtension(E extension, Class<E> kind) {
        extensions.put(kind, extension);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean hasExtension(Class clazz) {
        return getExtension(clazz) != null;
    }

    /**
     * An added extension for the interface, else this element when it implements it, else null.
     */
    @Override
    public <T> T getExtension(Class<T> clazz) {
        Object e = extensions.get(clazz);
        if (e == null && clazz.isInstance(this)) {
            e = this;
        }
        return clazz.cast(e);
    }

    @Override
    public boolean validate(IMessageLogger logger) {
        return validateSelf(logger);
    }

    /**
     * The element's own checks; the base finds nothing wrong.
     */
    protected boolean validateSelf(IMessageLogger logger) {
        return true;
    }

    /**
     * A section named after the element class, valued with the element's name, holding each
     * parameter that has a text form.
     */
    @Override
    public AltNode toAltNode() {
        AltNode node = new AltNode(elementClass.getName(), name);
        for (String parameterName : descriptors.keySet()) {
            String value = getValueString(parameterName);
            if (value != null) {
                node.setValue(parameterName, value);
            }
        }
        return node;
    }

    @Override
    public String toString() {
        return elementClass.getName() + " " + name;
    }
}

/*
 * The IParameterDescriptor of a bean property: name, display name, type, default, the derived,
 * visible and enabled flags, the values offered to the user (legal ranges), and the system
 * information the parameter asks for, if any. Each element holds its own copies, so enabling or
 * customizing one element's parameter leaves the others alone.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo;

import java.util.ArrayList;
import java.util.List;

public final class ParameterDescriptor<T> implements IParameterDescriptor<T>, IParameterRequestSystemInfo {

    /**
     * One offered value with the text shown for it.
     */
    public static final class Range {
        private final Object value;
        private final String displayName;

        public Range(Object value, String displayName) {
            this.value = value;
            this.displayName = displayName;
        }

        public Object getValue() {
            return value;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private final String name;
    private final Class<T> type;
    private String displayName;
    private T defaultValue;
    private boolean derived;
    private boolean visible = true;
    private boolean enabled = true;
    private List<Range> legalRanges = new ArrayList<Range>();
    private ESystemInfoType systemInfoType;
    private String systemInfoArg;

    public ParameterDescriptor(String name, Class<T> type) {
        this.name = name;
        this.type = type;
        this.displayName = name;
    }

    /**
     * A copy that the caller may change without touching this one.
     */
    public ParameterDescriptor<T> copy() {
        ParameterDescriptor<T> c = new ParameterDescriptor<T>(name, type);
        c.displayName = displayName;
        c.defaultValue = defaultValue;
        c.derived = derived;
        c.visible = visible;
        c.enabled = enabled;
        c.legalRanges = new ArrayList<Range>(legalRanges);
        c.systemInfoType = systemInfoType;
        c.systemInfoArg = systemInfoArg;
        return c;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<T> getType() {
        return type;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * Takes a default of the parameter's type or its boxed form; anything else is refused.
     */
    @SuppressWarnings("unchecked")
    public void setDefaultObject(Object value) {
        if (value != null && !com.torrazo.sopcmodel.internal.util.Misc.upgradePrimitiveType(type).isInstance(value)) {
            throw new IllegalArgumentException(name + ": default " + value + " is not a " + type.getSimpleName());
        }
        this.defaultValue = (T) value;
    }

    @Override
    public boolean isDerived() {
        return derived;
    }

    public void setDerived(boolean derived) {
        this.derived = derived;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<Range> getLegalRanges() {
        return legalRanges;
    }

    public void setLegalRanges(List<Range> legalRanges) {
        this.legalRanges = new ArrayList<Range>(legalRanges);
    }

    /**
     * Makes the parameter ask the system for this information, with the argument that says what
     * to look at; propagation then fills it in.
     */
    public void setSystemInfo(ESystemInfoType systemInfoType, String systemInfoArg) {
        this.systemInfoType = systemInfoType;
        this.systemInfoArg = systemInfoArg;
    }

    @Override
    public ESystemInfoType getSystemInfoType() {
        return systemInfoType;
    }

    @Override
    public String getSystemInfoArg() {
        return systemInfoArg;
    }

    @Override
    public String toString() {
        return name + ":" + type.getSimpleName();
    }
}

/*
 * The IParameterGroups2 layout of an element's parameters: named groups, each listing the
 * parameters shown in it, in the order they were added.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.sopcmodel.extensions.IParameterGroups2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds an element's parameter layout as an ordered list of named groups, each holding parameter
 * descriptors wrapped as display items. addOrGetGroup finds a group by exact name or appends a new
 * one, so each name appears at most once. A group's addParameter wraps the descriptor in an
 * anonymous display parameter that reads the name and display name from the descriptor each time
 * they are asked for. Every getter returns a fresh list, so callers cannot add or remove groups or
 * items through what they are given.
 */
public final class ParameterGroups implements IParameterGroups2 {

    /**
     * getGroup scans this list in insertion order, so each lookup costs one pass over the groups.
     */
    private final List<IParameterGroup> groups = new ArrayList<IParameterGroup>();

    /**
     * One group of parameters.
     */
    public static final class ParameterGroup implements IParameterGroup {
        private final String name;
        private final List<IDisplayItem> items = new ArrayList<IDisplayItem>();

        ParameterGroup(String name) {
            this.name = name;
        }

        /**
         * Shows the parameter in this group; a null descriptor is left out.
         */
        public void addParameter(final IParameterDescriptor<?> pd) {
            if (pd == null) {
                return;
            }
            // The wrapper keeps the descriptor itself, so a later setDisplayName on that
            // descriptor shows through here.
            items.add(new IDisplayParameter() {
                @Override
                public IParameterDescriptor<?> getParameterDescriptor() {
                    return pd;
                }

                @Override
                public String getName() {
                    return pd.getName();
                }

                @Override
                public String getDisplayName() {
                    return pd.getDisplayName();
                }

                @Override
                public List<String> getDisplayHints() {
                    return Collections.emptyList();
                }
            });
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDisplayName() {
            // The group's name doubles as its display name.
            return name;
        }

        @Override
        public List<String> getDisplayHints() {
            return Collections.emptyList();
        }

        @Override
        public List<IDisplayItem> getDisplayItems() {
            return new ArrayList<IDisplayItem>(items);
        }

        @SuppressWarnings("rawtypes")
        @Override
        public boolean hasExtension(Class clazz) {
            return getExtension(clazz) != null;
        }

        @Override
        public <T> T getExtension(Class<T> clazz) {
            // A group offers only itself as an extension, when it is an instance of the asked
            // class; otherwise the result is null.
            return clazz.isInstance(this) ? clazz.cast(this) : null;
        }
    }

    /**
     * The group of that name, made and appended when there is none yet.
     */
    public ParameterGroup addOrGetGroup(String name) {
        IParameterGroup group = getGroup(name);
        if (group == null) {
            group = new ParameterGroup(name);
            groups.add(group);
        }
        // The cast holds because groups are only added here, and always as ParameterGroup.
        return (ParameterGroup) group;
    }

    @Override
    public List<IDisplayItem> getDisplayItems() {
        return new ArrayList<IDisplayItem>(groups);
    }

    @Override
    public List<IParameterGroup> getGroups() {
        return new ArrayList<IParameterGroup>(groups);
    }

    @Override
    public IParameterGroup getGroup(String name) {
        for (IParameterGroup group : groups) {
            // Matching is exact and case-sensitive.
            if (group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }
}

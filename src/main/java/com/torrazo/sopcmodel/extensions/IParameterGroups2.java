/*
 * Describes a parameter display layout as a tree. The top level and each IParameterGroup hold
 * lists of IDisplayItem, and an item can be text, a parameter descriptor, a Swing Action, or a
 * nested group. Every item carries a name, a display name and display hints, and groups can also
 * be fetched by name.
 */
package com.torrazo.sopcmodel.extensions;

import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.librarianinterfaces.IExtensible;

import java.util.List;

import javax.swing.Action;

public interface IParameterGroups2 {

    public List<IDisplayItem> getDisplayItems();

    public List<IParameterGroup> getGroups();

    public IParameterGroup getGroup(String name);

    public interface IDisplayItem {

        public String getName();

        public String getDisplayName();

        public List<String> getDisplayHints();
    }

    public interface IDisplayText extends IDisplayItem {
        public String getText();
    }

    public interface IDisplayParameter extends IDisplayItem {

        public IParameterDescriptor<?> getParameterDescriptor();

    }

    public interface IDisplayAction extends IDisplayItem{
        public Action getAction();

        public String getDescription();
    }

    public interface IParameterGroup extends IExtensible, IDisplayItem {

        public String getName();

        public List<IDisplayItem> getDisplayItems();
    }

}

/*
 * A single method returning a list of IPortRoleDescriptor. Each gives a role name and its inverted
 * name, legal directions, width ranges, status, description, and whether the role may repeat.
 */
package com.torrazo.sopcmodel.extensions;

import java.util.List;

/**
 * An element that wants to use the Role Descriptor API must implement this interface.
 * 
 * These are the roles that an element will be connecting.  The Bfm will have these names 
 * complete w/the associated widths and descriptors.  Only role names that are TYPE specific 
 * will be returned.  The last decision about what to do with a particular PortToConnect will be made 
 * when a connection is requested.  In addition roles that can be connected to anything in the system
 * will not be included.
 */
public interface IGetPortRoleDescriptors {
    public List<IPortRoleDescriptor> getPortRoleDescriptors();
}

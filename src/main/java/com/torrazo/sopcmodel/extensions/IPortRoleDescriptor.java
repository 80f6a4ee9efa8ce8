/*
 * Describes a port role: a status from a four-value enum, a description, a role name and its
 * inverted form, legal directions, width ranges as low/high pairs, and whether the role may
 * repeat.
 */
package com.torrazo.sopcmodel.extensions;

import com.torrazo.entityinterfaces.IPort;

import java.util.List;

public interface IPortRoleDescriptor {

    public enum EPortStatus {
        EXPERIMENTAL, ACTIVE, UNSUPPORTED, DEPRECATED
    }

    public EPortStatus getStatus();

    public boolean isAllowedMoreThanOnce();

    public String getDescription();

    public IPort.Direction[] getLegalDirections();

    public List<WidthRange> getLegalWidths();

    public String getRole();

    public String getRoleInverted();

    public interface WidthRange {
        public int getLow();

        public int getHigh();
    }
}

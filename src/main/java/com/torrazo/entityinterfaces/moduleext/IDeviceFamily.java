/*
 * A family of programmable devices and the features its devices have.
 */
package com.torrazo.entityinterfaces.moduleext;

import java.util.Set;

public interface IDeviceFamily {

    public enum EDeviceFamily {
        UNKNOWN,
        LOW_COST,
        MID_RANGE,
        HIGH_END,
        CPLD
    }

    public enum EDeviceFeature {
        MEMORY_BLOCKS,
        DSP_BLOCKS,
        PLLS,
        TRANSCEIVERS,
        DDR_IO
    }

    public EDeviceFamily getDeviceFamily();

    public String getDisplayName();

    public Set<EDeviceFeature> getFeatures();
}

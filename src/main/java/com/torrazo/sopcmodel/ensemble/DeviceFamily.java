/*
 * The details of each device family: its display name and the features its devices have.
 */
package com.torrazo.sopcmodel.ensemble;

import com.torrazo.entityinterfaces.moduleext.IDeviceFamily;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public final class DeviceFamily implements IDeviceFamily {

    /**
     * Filled only by the static initializer below and not changed afterwards; getDeviceFamily only
     * reads it.
     */
    private static final Map<EDeviceFamily, DeviceFamily> families = new EnumMap<EDeviceFamily, DeviceFamily>(EDeviceFamily.class);

    static {
        // UNKNOWN and CPLD are given empty feature sets, so getFeatures returns an empty set for
        // them rather than null.
        add(EDeviceFamily.UNKNOWN, "Unknown", EnumSet.noneOf(EDeviceFeature.class));
        add(EDeviceFamily.LOW_COST, "Low-cost FPGA", EnumSet.of(EDeviceFeature.MEMORY_BLOCKS, EDeviceFeature.PLLS));
        add(EDeviceFamily.MID_RANGE, "Mid-range FPGA",
            EnumSet.of(EDeviceFeature.MEMORY_BLOCKS, EDeviceFeature.DSP_BLOCKS, EDeviceFeature.PLLS, EDeviceFeature.DDR_IO));
        // HIGH_END gets every constant of EDeviceFeature.
        add(EDeviceFamily.HIGH_END, "High-end FPGA", EnumSet.allOf(EDeviceFeature.class));
        add(EDeviceFamily.CPLD, "CPLD", EnumSet.noneOf(EDeviceFeature.class));
    }

    private final EDeviceFamily family;
    private final String displayName;
    private final Set<EDeviceFeature> features;

    private DeviceFamily(EDeviceFamily family, String displayName, Set<EDeviceFeature> features) {
        this.family = family;
        this.displayName = displayName;
        // Wrapped so that callers of getFeatures cannot change a family's shared feature set.
        this.features = Collections.unmodifiableSet(features);
    }

    /**
     * Called only from the static initializer; each call puts one family's details under its enum
     * constant.
     */
    private static void add(EDeviceFamily family, String displayName, Set<EDeviceFeature> features) {
        families.put(family, new DeviceFamily(family, displayName, features));
    }

    /**
     * The details of a family; null for null.
     */
    public static IDeviceFamily getDeviceFamily(EDeviceFamily family) {
        // A family with no entry in the map also gives null.
        return family == null ? null : families.get(family);
    }

    @Override
    public EDeviceFamily getDeviceFamily() {
        return family;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public Set<EDeviceFeature> getFeatures() {
        return features;
    }

    @Override
    public String toString() {
        // The display name doubles as the text form, for example "Mid-range FPGA".
        return displayName;
    }
}

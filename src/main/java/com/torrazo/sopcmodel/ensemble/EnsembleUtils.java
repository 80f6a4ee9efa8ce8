/*
 * Helpers of Ensemble: module lookup by name, bonus data reads, ports by role, the port names that
 * the classic fabric gives exported points, and device family support.
 */
package com.torrazo.sopcmodel.ensemble;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily;
import com.torrazo.sopcmodel.util.ElementUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

final class EnsembleUtils {

    private EnsembleUtils() {
    }

    /**
     * The first member module, enabled or not, with that name; null when there is none.
     */
    static IModule findModule(Ensemble ensemble, String name) {
        if (name == null) {
            return null;
        }
        for (IModule m : ensemble.getModules(true)) {
            if (name.equals(m.getName())) {
                return m;
            }
        }
        return null;
    }

    /**
     * The element's bonus datum under the key when it is of the given type, else the default.
     */
    static <T> T getBonusDatum(Ensemble ensemble, IElement element, String key, Class<T> type, T defaultValue) {
        Object value = ensemble.getElementBonusData(element).get(key);
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    /**
     * The first port of each role, in port order.
     */
    static Map<String, IPort> getPortsByRole(IConnectionPoint point) {
        Map<String, IPort> result = new LinkedHashMap<String, IPort>();
        for (IPort port : point.getPorts()) {
            result.putIfAbsent(ElementUtils.getRole(port), port);
        }
        return result;
    }

    /**
     * Port names of exported points in the classic fabric: a clock port is clk_ and the module
     * name, a reset port is reset_n (or reset) alone when the system has a single reset source and
     * otherwise carries the module name too, and any other port is its own name, an underscore and
     * the module name. Example: port txd of module uart gives txd_uart.
     */
    static Map<IPort, String> emulatedSopcBuilderClassicPortNames(Collection<IPort> ports, boolean singleResetSourceSystem) {
        Map<IPort, String> result = new LinkedHashMap<IPort, String>();
        for (IPort port : ports) {
            IConnectionPoint point = port.getConnectionPoint();
            String moduleName = point != null && point.getModule() != null ? point.getModule().getName() : null;
            if (moduleName == null) {
                continue;
            }
            String role = ElementUtils.getRole(port);
            String name;
            if (point != null && "clock".equals(point.getType())) {
                name = "clk_" + moduleName;
            } else if (Arrays.asList("reset", "reset_n").contains(role)) {
                name = singleResetSourceSystem ? role : role + "_" + moduleName;
            } else {
                name = port.getName() + "_" + moduleName;
            }
            result.put(port, name);
        }
        return result;
    }

    /**
     * A module supports every family unless it has a supportedDeviceFamilies parameter, which
     * then lists the names of the families it supports. UNKNOWN is always supported.
     */
    static boolean moduleSupportsDeviceFamily(IModule module, IDeviceFamily.EDeviceFamily family) {
        if (family == IDeviceFamily.EDeviceFamily.UNKNOWN) {
            return true;
        }
        String[] supported = ElementUtils.getValueOrNull(module, "supportedDeviceFamilies", String[].class);
        return supported == null || Arrays.asList(supported).contains(family.name());
    }
}

/*
 * Walks a module system from its masters to the slaves they reach. A slave of a bridge (one that
 * names a master of its module in bridgesToMaster) is walked through when that master has
 * connections, so the slaves behind it are listed at their addresses seen from the first master.
 * With subsystems included, a slave exported by a subsystem is followed to the point inside that
 * it stands for. Clock sources are found by following a point's associated clock sink to the
 * clock output driving it, and on through clock bridges (outputs with an associatedDirectClock).
 */
package com.torrazo.sopcmodel.ensemble;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem2;
import com.torrazo.sopcmodel.avalon.AvalonConnectionPoint;
import com.torrazo.sopcmodel.avalon.AvalonSlaveConnectionPoint;
import com.torrazo.sopcmodel.custominstruction.CustomInstruction;
import com.torrazo.sopcmodel.util.ElementUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EnsembleWalker {

    private final IModuleSystem2 system;
    private boolean includeSubsystems = true;

    /**
     * What the walk found: an element (a master, or a slave with the connection that reaches it,
     * its base address in the master's address space and its span).
     */
    public static final class ElementInfo {
        private final IElement element;
        private final IConnection connectedBy;
        private final Long address;
        private final Long span;

        ElementInfo(IElement element, IConnection connectedBy, Long address, Long span) {
            this.element = element;
            this.connectedBy = connectedBy;
            this.address = address;
            this.span = span;
        }

        public IElement getElement() {
            return element;
        }

        public IConnection getConnectedBy() {
            return connectedBy;
        }

        public Long getAddress() {
            return address;
        }

        public Long getSpan() {
            return span;
        }

        @Override
        public String toString() {
            return element + " @" + address + "+" + span;
        }
    }

    private EnsembleWalker(IModuleSystem2 system) {
        this.system = system;
    }

    /**
     * A walker over the module's system; null when the module holds no system.
     */
    public static EnsembleWalker create(IModule module) {
        IModuleSystem2 ms = module == null ? null : module.getExtension(IModuleSystem2.class);
        return ms == null ? null : createFromModuleSystem(ms);
    }

    public static EnsembleWalker createFromModuleSystem(IModuleSystem2 system) {
        return new EnsembleWalker(system);
    }

    public void setIncludeSubsystems(boolean includeSubsystems) {
        this.includeSubsystems = includeSubsystems;
    }

    /**
     * The Avalon and custom-instruction masters of the system's modules, in module order; bridge
     * masters only when asked for.
     */
    public List<ElementInfo> getMasters(boolean includeBridges) {
        Set<IConnectionPoint> bridgeMasters = new HashSet<IConnectionPoint>();
        for (IModule m : system.getModules()) {
            for (IConnectionPoint p : m.getConnectionPoints()) {
                IConnectionPoint bridged = ElementUtils.getValueOrNull(p, "bridgesToMaster", IConnectionPoint.class);
                if (bridged != null) {
                    bridgeMasters.add(bridged);
                }
            }
        }
        List<ElementInfo> result = new ArrayList<ElementInfo>();
        for (IModule m : system.getModules()) {
            for (IConnectionPoint p : m.getConnectionPoints()) {
                boolean master = p.isStart() && ("avalon".equals(p.getType()) || CustomInstruction.CUSTOM_INSTRUCTION_CONNECTION_TYPE.equals(p.getType()));
                if (master && (includeBridges || !bridgeMasters.contains(p))) {
                    result.add(new ElementInfo(p, null, 0L, null));
                }
            }
        }
        return result;
    }

    /**
     * The slaves the master reaches, in connection order, each with the connection that reaches
     * it, its base address and its span.
     */
    public List<ElementInfo> getSlaveInfos(IConnectionPoint master) {
        List<ElementInfo> result = new ArrayList<ElementInfo>();
        Set<IConnectionPoint> visited = new HashSet<IConnectionPoint>();
        visited.add(master);
        walk(master, 0L, system.getConnections(), result, visited);
        return result;
    }

    private void walk(IConnectionPoint master, long offset, List<IConnection> connections, List<ElementInfo> result, Set<IConnectionPoint> visited) {
        int masterWidth = AvalonConnectionPoint.findDataWidth(master);
        for (IConnection c : connections) {
            if (c.getStart() != master || c.getEnd() == null) {
                continue;
            }
            IConnectionPoint slave = c.getEnd();
            List<IConnection> slaveConnections = connections;
            long base = offset + ElementUtils.getValueOrNull(c, "baseAddress", long.class);
            IModuleSystem2 sub = includeSubsystems && slave.getModule() != null ? slave.getModule().getExtension(IModuleSystem2.class) : null;
            if (sub != null && sub != system) {
                for (Map.Entry<IConnectionPoint, IConnectionPoint> e : sub.getBorderConnectionPointMap().entrySet()) {
                    if (e.getValue() == slave) {
                        slave = e.getKey();
                        slaveConnections = sub.getConnections();
                    }
                }
            }
            long span = CustomInstruction.CUSTOM_INSTRUCTION_CONNECTION_TYPE.equals(slave.getType())
                ? CustomInstruction.getSpan(slave) : AvalonSlaveConnectionPoint.findAddressSpan(slave, masterWidth);
            IConnectionPoint bridgeMaster = ElementUtils.getValueOrNull(slave, "bridgesToMaster", IConnectionPoint.class);
            if (bridgeMaster != null && hasConnections(bridgeMaster, slaveConnections) && visited.add(bridgeMaster)) {
                walk(bridgeMaster, base, slaveConnections, result, visited);
            } else {
                result.add(new ElementInfo(slave, c, base, span));
            }
        }
    }

    private static boolean hasConnections(IConnectionPoint start, List<IConnection> connections) {
        for (IConnection c : connections) {
            if (c.getStart() == start && c.getEnd() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The clock output that clocks the point: the driver of the point itself when it is a clock
     * sink, else of the clock sink its associatedClock names; null when there is none or it is
     * driven by more than one.
     */
    public IConnectionPoint getClockSource(IConnectionPoint point) {
        if (point == null) {
            return null;
        }
        IConnectionPoint sink = ElementUtils.isClockConnectionPoint(point) && !point.isStart()
            ? point : ElementUtils.getConnectionPoint(point.getModule(), ElementUtils.getAssociatedClockName(point));
        IConnectionPoint source = null;
        Set<IConnectionPoint> visited = new HashSet<IConnectionPoint>();
        while (sink != null && visited.add(sink)) {
            IConnectionPoint driver = null;
            int drivers = 0;
            for (IConnection c : system.getConnections()) {
                if (c.getEnd() == sink && c.getStart() != null) {
                    driver = c.getStart();
                    drivers++;
                }
            }
            if (drivers != 1) {
                break;
            }
            source = driver;
            sink = ElementUtils.getConnectionPoint(driver.getModule(), ElementUtils.getValueOrNull(driver, "associatedDirectClock", String.class));
        }
        return source;
    }
}

/*
 * The address, bridge, clock and connection-class checks of a system. validateAddresses looks at
 * every Avalon master's slaves, as the walker finds them through bridges: each slave must sit on
 * a multiple of its span, within the 32-bit address space and within reach of the master's
 * address port, no two may overlap, and one slave must not be seen at two addresses. In the
 * classic fabric it also reports clock outputs that run at 0 Hz and masters without a clock
 * source. connectionClassValidations checks connections to classic components and modules that
 * validate against their system in the newer fabric. bridgeValidation checks bridges: the master
 * their slave names, transparent bridges placed off zero, and masters wider than the bridge.
 * whineAboutPipelining warns about pipelined clock domains.
 */
package com.torrazo.sopcmodel.ensemble;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.moduleext.IElementValidateWithParent;
import com.torrazo.sopcmodel.avalon.AvalonConnectionPoint;
import com.torrazo.sopcmodel.ensemble.Ensemble.FixAndForwardLogger;
import com.torrazo.sopcmodel.ensemble.EnsembleWalker.ElementInfo;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.utilities.AltString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class EnsembleAddressValidation {

    private static final long ADDRESS_SPACE = 1L << 32;

    private EnsembleAddressValidation() {
    }

    private static String name(IConnectionPoint p) {
        return ElementUtils.getConnectionPointFullName(p);
    }

    private static String hex(long value) {
        return AltString.longTo0xHexString(value, 8);
    }

    static void validateAddresses(Ensemble ensemble, boolean isSopc, FixAndForwardLogger logger) {
        EnsembleWalker walker = EnsembleWalker.create(ensemble);
        for (ElementInfo masterInfo : walker.getMasters(true)) {
            IConnectionPoint master = (IConnectionPoint) masterInfo.getElement();
            if (!"avalon".equals(master.getType())) {
                continue;
            }
            List<ElementInfo> slaves = walker.getSlaveInfos(master);
            checkSlaves(master, slaves, logger);
            if (isSopc && walker.getClockSource(master) == null) {
                MessageUtils.errorF(logger, master, EMessageID.ValidationRelated, EnsembleMessages.MISSING_CONTROLLER_CLOCK_SOURCE, name(master));
            }
        }
        if (isSopc) {
            // A clock output with several connections is reported once.
            Set<IConnectionPoint> clocks = new LinkedHashSet<IConnectionPoint>();
            for (IConnection c : ensemble.getConnections()) {
                clocks.add(c.getStart());
            }
            for (IConnectionPoint clock : clocks) {
                if (ElementUtils.isClockConnectionPoint(clock) && clock.getParameterDescriptor("clockRate") != null
                    && ElementUtils.getValueOrNull(clock, "clockRate", long.class) == 0) {
                    MessageUtils.warningF(logger, clock, EMessageID.ValidationRelated, EnsembleMessages.ZERO_RATE_CLOCK, name(clock));
                }
            }
        }
    }

    private static void checkSlaves(IConnectionPoint master, List<ElementInfo> slaves, FixAndForwardLogger logger) {
        int addressBits = ElementUtils.getPortWidthByRole(master, "address");
        Map<IConnectionPoint, Long> seenAt = new HashMap<IConnectionPoint, Long>();
        for (ElementInfo info : slaves) {
            IConnectionPoint slave = (IConnectionPoint) info.getElement();
            long base = info.getAddress();
            long span = info.getSpan();
            if (span > 0 && base % span != 0) {
                MessageUtils.errorF(logger, slave, EMessageID.ValidationRelated, EnsembleMessages.ADDRESS_WRONG, name(slave), hex(base), hex(span));
            }
            if (base + span > ADDRESS_SPACE) {
                MessageUtils.errorF(logger, slave, EMessageID.ValidationRelated, EnsembleMessages.ADDRESS_SURPASS, name(slave), hex(base), hex(base + span));
            } else if (addressBits > 0 && base + span > (1L << addressBits)) {
                MessageUtils.errorF(logger, master, EMessageID.ValidationRelated, EnsembleMessages.CANNOT_ADDRESS, name(master), addressBits, name(slave), hex(base + span));
            }
            Long earlier = seenAt.putIfAbsent(slave, base);
            if (earlier != null && earlier != base) {
                MessageUtils.warningF(logger, slave, EMessageID.ValidationRelated, EnsembleMessages.ADDRESS_LENSING, name(master), name(slave), hex(earlier), hex(base));
            }
        }
        List<ElementInfo> sorted = new ArrayList<ElementInfo>(slaves);
        Collections.sort(sorted, Comparator.comparing(ElementInfo::getAddress));
        for (int i = 0; i < sorted.size(); i++) {
            for (int j = i + 1; j < sorted.size(); j++) {
                ElementInfo a = sorted.get(i);
                ElementInfo b = sorted.get(j);
                if (a.getElement() == b.getElement() || b.getAddress() >= a.getAddress() + a.getSpan()) {
                    continue;
                }
                MessageUtils.errorF(logger, b.getElement(), EMessageID.ValidationRelated, EnsembleMessages.ADDRESS_OVERLAP,
                    name((IConnectionPoint) a.getElement()), hex(a.getAddress()), hex(a.getAddress() + a.getSpan()),
                    name((IConnectionPoint) b.getElement()), hex(b.getAddress()), hex(b.getAddress() + b.getSpan()), name(master));
            }
        }
    }

    /**
     * Connections that end at a classic component (a module with an instancePTF parameter) must
     * place it at base address 0, and in the newer fabric a module that validates against its
     * system is reported.
     */
    static void connectionClassValidations(Ensemble ensemble, FixAndForwardLogger logger) {
        for (IConnection c : ensemble.getConnections()) {
            IConnectionPoint end = c.getEnd();
            IModule endModule = end == null ? null : end.getModule();
            if (ElementUtils.getParameterDescriptor(endModule, "instancePTF") == null || c.getParameterDescriptor("baseAddress") == null) {
                continue;
            }
            long base = ElementUtils.getValueOrNull(c, "baseAddress", long.class);
            if (base != 0) {
                MessageUtils.errorF(logger, c, EMessageID.ValidationRelated, EnsembleMessages.CLASSIC_ONLY_TERMINATES_TO_ZERO, name(end), hex(base));
            }
        }
        if (ensemble.getFabricMode() == Ensemble.EFabricMode.QSYS) {
            for (IModule m : ensemble.getModules()) {
                if (m.getExtension(IElementValidateWithParent.class) != null) {
                    MessageUtils.warningF(logger, m, EMessageID.ValidationRelated, EnsembleMessages.MODULE_VALIDATE_WITH_PARENT_UNSUPPORT, m.getName());
                }
            }
        }
    }

    /**
     * Checks each Avalon slave that names a bridge master in bridgesToMaster.
     */
    static void bridgeValidation(Ensemble ensemble, FixAndForwardLogger logger) {
        for (IModule m : ensemble.getModules()) {
            for (IConnectionPoint slave : m.getConnectionPoints()) {
                IConnectionPoint bridgeMaster = ElementUtils.getValueOrNull(slave, "bridgesToMaster", IConnectionPoint.class);
                if (bridgeMaster == null || !"avalon".equals(slave.getType())) {
                    continue;
                }
                if (bridgeMaster.getModule() != m || !bridgeMaster.isStart() || !"avalon".equals(bridgeMaster.getType())) {
                    MessageUtils.warningF(logger, slave, EMessageID.ValidationRelated, EnsembleMessages.ADDRESS_BRIDGE_UNCERTAIN, name(slave), name(bridgeMaster));
                    continue;
                }
                boolean transparent = EnsembleGraph.isTransparentBridge(slave);
                int bridgeWidth = AvalonConnectionPoint.findDataWidth(slave);
                for (IConnection c : ensemble.getConnections()) {
                    if (c.getEnd() != slave || c.getStart() == null) {
                        continue;
                    }
                    long base = ElementUtils.getValueOrNull(c, "baseAddress", long.class);
                    if (transparent && base != 0) {
                        MessageUtils.errorF(logger, c, EMessageID.ValidationRelated, EnsembleMessages.TRANSPARENT_BRIDGE_MUSTNT_SHIFT, name(slave), hex(base));
                    }
                    int masterWidth = AvalonConnectionPoint.findDataWidth(c.getStart());
                    if (bridgeWidth > 0 && masterWidth > bridgeWidth) {
                        MessageUtils.warningF(logger, slave, EMessageID.ValidationRelated, EnsembleMessages.MASTER_BIGGER_THAN_BRIDGE,
                            name(c.getStart()), masterWidth, name(slave), bridgeWidth);
                    }
                }
            }
        }
    }

    /**
     * Warns about each clock output whose _clockDomainPipelined bonus datum is true.
     */
    static void whineAboutPipelining(Ensemble ensemble, FixAndForwardLogger logger) {
        for (IModule m : ensemble.getModules()) {
            for (IConnectionPoint p : m.getConnectionPoints()) {
                if (ElementUtils.isClockConnectionPoint(p) && p.isStart()
                    && EnsembleUtils.getBonusDatum(ensemble, p, Ensemble.BONUS_CLOCK_DOMAIN_PIPELINED, Boolean.class, false)) {
                    MessageUtils.warningF(logger, p, EMessageID.ValidationRelated, EnsembleMessages.PIPELINE_DEPRECATED, name(p));
                }
            }
        }
    }
}

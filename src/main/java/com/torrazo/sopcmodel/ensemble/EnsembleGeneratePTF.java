/*
 * The PTF text of a system as an AltNode tree: a SYSTEM section named after the system, holding
 * its settings, one MODULE section per enabled module, and what each enabled connection adds to
 * the module at its end. A point or connection that offers IElementGeneratePTF writes its own
 * part, which is merged into the tree: sections of the same name and value are joined. Other
 * points get a MASTER or SLAVE section with their bus type and port wiring, and other
 * connections a MASTERED_BY section under the end point, with the base address of Avalon
 * connections and the IRQ number of interrupt connections. Points hidden from PTF are left out.
 */
package com.torrazo.sopcmodel.ensemble;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.sopcmodel.extensions.IElementVisibleInPtf;
import com.torrazo.sopcmodel.ptf.IElementGeneratePTF;
import com.torrazo.sopcmodel.ptf.PTF;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.altNode.AltNode;

import java.util.Objects;

final class EnsembleGeneratePTF implements IElementGeneratePTF {

    private final Ensemble ensemble;

    private EnsembleGeneratePTF(Ensemble ensemble) {
        this.ensemble = ensemble;
    }

    static EnsembleGeneratePTF create(Ensemble ensemble) {
        return new EnsembleGeneratePTF(ensemble);
    }

    @Override
    public AltNode generatePTF(IMessageLogger receiver) {
        AltNode system = new AltNode("SYSTEM", ensemble.getName());
        system.setValue("WIZARD_SCRIPT_ARGUMENTS.hdl_language", String.valueOf(ensemble.getHdlLanguage()).toLowerCase());
        system.setValue("WIZARD_SCRIPT_ARGUMENTS.device_family", String.valueOf(ensemble.getDeviceFamily()));
        system.setValue("WIZARD_SCRIPT_ARGUMENTS.generation_id", ensemble.getGenerationId());
        for (IModule m : ensemble.getModules()) {
            AltNode module = new AltNode("MODULE", m.getName());
            module.setValue("class", ElementUtils.getKindName(m));
            for (Object o : m.getParameterDescriptors()) {
                String parameterName = ((IParameterDescriptor<?>) o).getName();
                String value = m.getValueString(parameterName);
                if (value != null) {
                    module.setValue("WIZARD_SCRIPT_ARGUMENTS." + parameterName, value);
                }
            }
            for (IConnectionPoint p : m.getConnectionPoints()) {
                IElementVisibleInPtf visible = p.getExtension(IElementVisibleInPtf.class);
                if (visible != null && !visible.isVisibleInPtf()) {
                    continue;
                }
                IElementGeneratePTF own = p.getExtension(IElementGeneratePTF.class);
                if (own != null) {
                    for (AltNode child : own.generatePTF(receiver).getChildren()) {
                        merge(module, child);
                    }
                } else {
                    module.addChild(pointSection(p));
                }
            }
            system.addChild(module);
        }
        for (IConnection c : ensemble.getConnections()) {
            IElementGeneratePTF own = c.getExtension(IElementGeneratePTF.class);
            if (own != null) {
                for (AltNode child : own.generatePTF(receiver).getChildren()) {
                    merge(system, child);
                }
            } else if (c.getStart() != null && c.getEnd() != null && c.getEnd().getModule() != null) {
                merge(system, connectionSection(c));
            }
        }
        return system;
    }

    private static AltNode pointSection(IConnectionPoint p) {
        AltNode node = new AltNode(p.isStart() ? "MASTER" : "SLAVE", p.getName());
        node.setValue("SYSTEM_BUILDER_INFO.Bus_Type", p.getType());
        AltNode wiring = new AltNode("PORT_WIRING");
        for (IPort port : p.getPorts()) {
            AltNode portNode = new AltNode("PORT", port.getName());
            portNode.setValue("type", port.getRole());
            portNode.setValue("width", port.getWidth());
            portNode.setValue("direction", PTF.directionString(port.getDirection()));
            wiring.addChild(portNode);
        }
        node.addChild(wiring);
        return node;
    }

    private static AltNode connectionSection(IConnection c) {
        IConnectionPoint start = c.getStart();
        IConnectionPoint end = c.getEnd();
        String startModule = start.getModule() == null ? "null" : start.getModule().getName();
        AltNode module = new AltNode("MODULE", end.getModule().getName());
        AltNode point = new AltNode(end.isStart() ? "MASTER" : "SLAVE", end.getName());
        module.addChild(point);
        String masteredBy = "SYSTEM_BUILDER_INFO.MASTERED_BY{" + startModule + "/" + start.getName() + "}.";
        point.setValue(masteredBy + "priority", 1);
        if (c.getParameterDescriptor("baseAddress") != null) {
            point.setValue(masteredBy + "Base_Address", AltString.longTo0xHexString(ElementUtils.getValueOrNull(c, "baseAddress", long.class), 8));
        }
        if (c.getParameterDescriptor("irqNumber") != null) {
            point.setValue(masteredBy + "IRQ_Number", ElementUtils.getValueOrNull(c, "irqNumber", int.class));
        }
        return module;
    }

    /**
     * Adds the node under the parent, joining it with a section of the same name and value and
     * replacing an assignment of the same name.
     */
    private static void merge(AltNode parent, AltNode node) {
        for (AltNode existing : parent.getChildren()) {
            if (existing.getName().equals(node.getName()) && existing.getKind() == node.getKind()) {
                if (node.getKind() == AltNode.KIND_ASSIGNMENT) {
                    parent.setValue(node.getName(), node.getValue());
                    return;
                }
                if (Objects.equals(existing.getValue(), node.getValue())) {
                    for (AltNode child : node.getChildren()) {
                        merge(existing, child);
                    }
                    return;
                }
            }
        }
        parent.addChild(node);
    }
}

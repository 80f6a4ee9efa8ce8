/*
 * Writes one custom-instruction connection point as a PTF fragment: a MODULE node holding a MASTER
 * or SLAVE node named after the point. That node has a SYSTEM_BUILDER_INFO child and a PORT_WIRING
 * child. Instances come only from create() and must get setConnectionPoint before generatePTF.
 * Common keys such as bus type, data width and address width are written for every point. Master
 * or slave extras are then chosen by isStart and by the slave class.
 */
package com.torrazo.sopcmodel.custominstruction;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.sopcmodel.ptf.IElementGeneratePTF;
import com.torrazo.sopcmodel.ptf.PTF;
import com.torrazo.utilities.altNode.AltNode;

import java.util.Collection;

public class CustomInstructionConnectionPointGeneratePTF implements IElementGeneratePTF {
	private CustomInstructionConnectionPoint cp;

	private CustomInstructionConnectionPointGeneratePTF() {
	}

	public static CustomInstructionConnectionPointGeneratePTF create() {
		return new CustomInstructionConnectionPointGeneratePTF();
	}

	public void setConnectionPoint(CustomInstructionConnectionPoint point) {
		cp = point;
	}
    /***
     * Generate a PTF node element named SYSTEM_BUILDER_INFO.
     * Masters add Max_Address_Width; slaves add the ci_operands, ci_cycles and ci_inst_type settings.
     * @return definition of SYSTEM_BUILDER_INFO for the custom instruction connection point.
     */
    private AltNode generateSystemBuilderInfo() {
        final AltNode sbiAltNode = new AltNode("SYSTEM_BUILDER_INFO");
        sbiAltNode.setValue("Bus_Type", cp.getType());
        // Data width is written as 32 for every point, whatever its port widths.
        sbiAltNode.setValue("Data_Width", 32L);
        sbiAltNode.setValue("Address_Width", cp.getAddressWidth());
        sbiAltNode.setValue("Is_Custom_Instruction", 1L);
        // Written as 1L or 0L, so the flag is stored as a long.
        if (cp.isEnabled()) {
        	sbiAltNode.setValue("Is_Enabled", 1L);
        } else {
        	sbiAltNode.setValue("Is_Enabled", 0L);
        }

        // Start points must be CustomInstructionMasterConnectionPoint, since they are cast to that
        // class for the maximum address width.
        if (cp.isStart()) {
            sbiAltNode.setValue("Max_Address_Width",
                    ((CustomInstructionMasterConnectionPoint) cp).getMaxAddressWidth());
        } else if (cp instanceof CustomInstructionSlaveConnectionPoint) {
            final CustomInstructionSlaveConnectionPoint slave = (CustomInstructionSlaveConnectionPoint) cp;
            sbiAltNode.setValue(CustomInstruction.CI_OPERANDS, slave.getOperands());
            sbiAltNode.setValue(CustomInstruction.CI_CYCLES, slave.getClockCycle());
            // Writes the ClockCycleType's PTF name, not its display text.
            sbiAltNode.setValue(CustomInstruction.CI_INST_TYPE, slave.getClockCycleType().getPtfName());
        }
        return sbiAltNode;
    }


	/**
	 * Adds one PORT child per port, in getPorts iteration order. Each child takes the port's role
	 * as its type, and its direction is converted by PTF.directionString. A point with no ports
	 * yields an empty PORT_WIRING node.
	 */
	protected static AltNode generatePortWiring(IConnectionPoint point) {
		AltNode wiring = new AltNode("PORT_WIRING");
		Collection<IPort> ports = point.getPorts();
		for (IPort p : ports) {
			String portName = p.getName();
			AltNode portNode = new AltNode("PORT", portName);
			portNode.setValue("type", p.getRole());
			portNode.setValue("width", p.getWidth());
			portNode.setValue("direction", PTF.directionString(p.getDirection()));
			wiring.addChild(portNode);
		}
		return wiring;
	}

	@Override
	public AltNode generatePTF(IMessageLogger receiver) {
		// Start points are written as MASTER, all others as SLAVE.
		String kind = cp.isStart() ? "MASTER" : "SLAVE";
		AltNode pointNode = new AltNode(kind, cp.getName());
		AltNode systemBuilderInfoA = generateSystemBuilderInfo();
		AltNode portWiringA = generatePortWiring(cp);
		pointNode.addChild(systemBuilderInfoA);
		pointNode.addChild(portWiringA);
		AltNode result = new AltNode("MODULE");
		result.addChild(pointNode);
		return result;
	}
}

/*
 * A custom instruction: an end point on one master only. The width of its N port (the NPort
 * parameter) is its address width, so it takes 2^NPort opcodes. It also gives its operand count,
 * its clock cycles and their kind, and may lock its opcode to a fixed value.
 */
package com.torrazo.sopcmodel.custominstruction;

import com.torrazo.entityinterfaces.IPort;
import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.Port;

public class CustomInstructionSlaveConnectionPoint extends CustomInstructionConnectionPoint {

    private int operands = 2;
    private int clockCycle;
    private CustomInstruction.ClockCycleType clockCycleType = CustomInstruction.ClockCycleType.COMBINATORIAL;
    private boolean opcodeExtensionLocked;
    private int opcodeExtensionLockedValue;

    protected CustomInstructionSlaveConnectionPoint(BeanElementClass<? extends BeanConnectionPoint> elementClass) {
        super(elementClass);
        setType(CustomInstruction.CUSTOM_INSTRUCTION_CONNECTION_TYPE);
        setStart(false);
    }

    public int getOperands() {
        return operands;
    }

    public void setOperands(int operands) {
        this.operands = operands;
    }

    public int getClockCycle() {
        return clockCycle;
    }

    public void setClockCycle(int clockCycle) {
        this.clockCycle = clockCycle;
    }

    public CustomInstruction.ClockCycleType getClockCycleType() {
        return clockCycleType;
    }

    public void setClockCycleType(CustomInstruction.ClockCycleType clockCycleType) {
        this.clockCycleType = clockCycleType;
    }

    public boolean isOpcodeExtensionLocked() {
        return opcodeExtensionLocked;
    }

    public void setOpcodeExtensionLocked(boolean opcodeExtensionLocked) {
        this.opcodeExtensionLocked = opcodeExtensionLocked;
    }

    public int getOpcodeExtensionLockedValue() {
        return opcodeExtensionLockedValue;
    }

    public void setOpcodeExtensionLockedValue(int opcodeExtensionLockedValue) {
        this.opcodeExtensionLockedValue = opcodeExtensionLockedValue;
    }

    /**
     * The width of the N port, 0 without one.
     */
    public int getNPort() {
        return ElementUtils.getPortWidthByRole(this, CustomInstruction.N);
    }

    /**
     * Sizes the N port, adding an input port n when there is none.
     */
    public void setNPort(int width) {
        IPort port = ElementUtils.getPortByRole(this, CustomInstruction.N);
        if (port instanceof Port) {
            ((Port) port).setWidth(width);
        } else {
            addPort(new Port(CustomInstruction.N, CustomInstruction.N, width, IPort.Direction.INPUT));
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getAddressWidth() {
        return getNPort();
    }

    /**
     * A custom instruction belongs to one master.
     */
    @Override
    public boolean isFannable() {
        return false;
    }
}

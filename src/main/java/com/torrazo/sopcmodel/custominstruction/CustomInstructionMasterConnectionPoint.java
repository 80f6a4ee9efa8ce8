/*
 * The custom-instruction master of a processor: a start point whose slaves share an opcode space
 * of 2^maxAddressWidth opcodes.
 */
package com.torrazo.sopcmodel.custominstruction;

import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;

public class CustomInstructionMasterConnectionPoint extends CustomInstructionConnectionPoint {

    /**
     * The default of 8 gives an opcode space of 2^8 = 256 opcodes.
     */
    private int maxAddressWidth = 8;

    protected CustomInstructionMasterConnectionPoint(BeanElementClass<? extends BeanConnectionPoint> elementClass) {
        super(elementClass);
        // Set in the constructor, so every instance starts as the start point of a
        // custom-instruction connection.
        setType(CustomInstruction.CUSTOM_INSTRUCTION_CONNECTION_TYPE);
        setStart(true);
    }

    public int getMaxAddressWidth() {
        return maxAddressWidth;
    }

    public void setMaxAddressWidth(int maxAddressWidth) {
        this.maxAddressWidth = maxAddressWidth;
    }

    @Override
    public boolean isEnabled() {
        // Always enabled, whatever its ports or parameters.
        return true;
    }

    @Override
    public int getAddressWidth() {
        // The width comes from the maxAddressWidth field, not from a port: 8 gives 256 opcodes.
        return maxAddressWidth;
    }
}

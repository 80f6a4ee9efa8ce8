/*
 * Models a custom-instruction link from a master point to a slave point, carrying the slave's base
 * opcode, a CI name and a hidden priority. Setters fire change events with the old and new values.
 * During validation, a locked opcode on the slave end overrides the stored base, which must then
 * be a multiple of the slave's span. Derived upgrade properties feed the base address and name,
 * and the extension hooks supply a PTF generator bound to this connection.
 */
package com.torrazo.sopcmodel.custominstruction;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.sopcmodel.beanelement.BeanConnection;
import com.torrazo.sopcmodel.beanelement.BeanElementAnnotation;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.MessageUtils;

@BeanElementAnnotation.Name(value = CustomInstruction.CUSTOM_INSTRUCTION_CONNECTION_TYPE)
public class CustomInstructionConnection extends BeanConnection {
    public final static String CINAME_PARAMETER_NAME = "CIName";

    /**
     * Written out as the master priority in PTF; it stays 1 unless set.
     */
    private int arbitrationPriority = 1;
    private String ciName;
    /**
     * Base opcode. It starts at 0 until auto-assignment, an upgrade value or a locked slave sets
     * it.
     */
    private long baseAddress;

    public CustomInstructionConnection(BeanElementClass<? extends BeanConnection> elementClass) {
        super(elementClass);
        init();
    }

    /**
     * Created on the first create() call and reused for later instances.
     */
    private static BeanElementClass<CustomInstructionConnection> myElementClass = null;

    public static CustomInstructionConnection create() {
        if (myElementClass == null) {
            myElementClass = BeanElementClass.create(CustomInstructionConnection.class);
        }
        return myElementClass.newInstance();
    }

    @Override
    public void init() {
        this.setType(CustomInstruction.CUSTOM_INSTRUCTION_CONNECTION_TYPE);
    }

    @Override
    protected boolean validateSelf(IMessageLogger messageListener) {
        // Without a slave end there is nothing to align against, so nothing is checked.
        if (this.getEnd() != null) {
            try {
                // When the slave declares its opcode locked, the locked value replaces the stored
                // base. Any failure while reading these properties is swallowed, and the stored
                // base is kept.
                if (this.getEnd().getValue(CustomInstruction.OPCODE_EXTENSION_LOCKED, boolean.class)) {
                    setBaseAddress(this.getEnd().getValue(CustomInstruction.OPCODE_EXTENSION_LOCKED_VALUE, int.class).intValue());
                }
            } catch (final Throwable t) {
            }
            final IConnectionPoint end = this.getEnd();
            long endSpan = CustomInstruction.getSpan(end);
            // Example: an N port of width 2 gives span 4, so base 8 passes, while base 6 leaves 6
            // % 4 = 2 and logs OPCODE_BASE_WRONG.
            if (baseAddress % endSpan != 0) {
                String endName = ElementUtils.getConnectionPointFullName(end);
                MessageUtils.errorF(messageListener, this, EMessageID.ValidationRelated, CustomInstruction.ErrorMessages.OPCODE_BASE_WRONG, baseAddress, endName, endSpan);
            }
        }
        // Returns true even after logging, so alignment problems surface only as messages.
        return true;
    }

    @BeanElementAnnotation.Derived
    public int getOpcodeExtensionUpgrade() {
        // Always -1, the value that setOpcodeExtensionUpgrade treats as absent, so reading this
        // derived property never reports a base.
        return -1;
    }

    @BeanElementAnnotation.Derived
    public void setOpcodeExtensionUpgrade(int opcode) {
        if (opcode != -1) {
            this.setBaseAddress(opcode);
        }
    }

    @BeanElementAnnotation.Derived
    public String getCINameUpgrade() {
        return null;
    }

    @BeanElementAnnotation.Derived
    public void setCINameUpgrade(String name) {
        // Null or empty names are ignored, so an upgrade cannot blank an existing name.
        if (name != null && !"".equals(name)) {
            this.setCIName(name);
        }
    }

    public long getBaseAddress() {
        return baseAddress;
    }

    public void setBaseAddress(long opcode) {
        long oldOpcode = this.baseAddress;
        this.baseAddress = opcode;
        this.fireChangeEvent("baseAddress", oldOpcode, opcode);
    }

    public String getCIName() {
        return ciName;
    }

    public void setCIName(String name) {
        String oldName = this.ciName;
        this.ciName = name;
        // No event fires when both the old and new names are null. Any other call, including one
        // that sets an unchanged non-null name, fires one.
        if (oldName != null || name != null) {
            this.fireChangeEvent(CINAME_PARAMETER_NAME, oldName, name);
        }
    }

    /**
     * Hidden priority, defaulting to 1, that is written to the PTF as the master priority.
     */
    @Deprecated
    @BeanElementAnnotation.Visible(false)
    public int getArbitrationPriority() {
        return arbitrationPriority;
    }

    @Deprecated
    @BeanElementAnnotation.Visible(false)
    public void setArbitrationPriority(int arbitrationPriority) {
        int oldArbitrationPriority = this.arbitrationPriority;
        this.arbitrationPriority = arbitrationPriority;
        this.fireChangeEvent("arbitrationPriority", oldArbitrationPriority, arbitrationPriority);
    }

    @Override
    public <T> T getExtension(Class<T> clazz) {
        // Each request builds a new generator already tied to this connection.
        if (clazz.isAssignableFrom(CustomInstructionConnectionGeneratePTF.class)) {
            CustomInstructionConnectionGeneratePTF generator = new CustomInstructionConnectionGeneratePTF();
            generator.setConnection(this);
            return (T) generator;

        } else {
            return super.getExtension(clazz);
        }

    }

    @Override
    public boolean hasExtension(@SuppressWarnings("rawtypes") Class clazz) {
        if (clazz.isAssignableFrom(CustomInstructionConnectionGeneratePTF.class)) {
            return true;
        } else {
            return super.hasExtension(clazz);
        }
    }
}

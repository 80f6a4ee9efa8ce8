/*
 * Holds the shared vocabulary of the custom-instruction model: the connection type string, port
 * role names, parameter names, message keys and clock-cycle kinds. It also has static helpers that
 * read and write the opcode extension, name and lock properties on connection points and
 * connections. Each helper goes through the element's generic getValue or setValue and swallows
 * IllegalArgumentException. A missing property therefore turns into a silent no-op on write, and
 * into a fallback of -1, null or false on read. isCISlaveCP and getSpan give the slave test and
 * the opcode span used by validation elsewhere in the package.
 */
package com.torrazo.sopcmodel.custominstruction;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.utilities.StringResource;

/**
 *
 * Common constants and public APIs for Instruction Set Elements (ISEs), or custom instructions.
 *
 */
public final class CustomInstruction {
    // Public static fields.
    public static final String CUSTOM_INSTRUCTION_CONNECTION_TYPE = "nios_custom_instruction";

    public static final String SLAVE_CLOCK_CYCLE = "clockCycle";
    public static final String UNDERSCORE = "_";
    public static final String DASH = "-";
    public static final String SPACE = " ";
    public static final String EX = "x";
    public static final String CUSTOM_INSTRUCTION_MODULE_CATEGORY = "Custom Instruction Modules";
    /**
     * ci_macro_name is written by CustomInstructionConnectionGeneratePTF with the connection's
     * name. ci_operands, ci_cycles and ci_inst_type are written for each slave point by
     * CustomInstructionConnectionPointGeneratePTF.
     */
    public static final String CI_MACRO_NAME = "ci_macro_name";
    public static final String CI_OPERANDS = "ci_operands";
    public static final String CI_CYCLES = "ci_cycles";
    public static final String CI_INST_TYPE = "ci_inst_type";
    
    public static final String AUTHORSHIP = "Example Vendor";

    // port roles
    public static final String DATAA = "dataa";
    public static final String DATAB = "datab";
    public static final String RESULT = "result";
    public static final String RESET = "reset";
    public static final String CLK = "clk";
    public static final String CLK_EN = "clk_en";
    public static final String START = "start";
    public static final String DONE = "done";
    /**
     * Role of the port whose width gives the opcode span in getSpan.
     */
    public static final String N = "n";
    public static final String A = "a";
    public static final String B = "b";
    public static final String C = "c";
    public static final String READRA = "readra";
    public static final String READRB = "readrb";
    public static final String WRITERC = "writerc";
    /**
     * Package-private roles, usable only inside this package.
     */
    static final String IPENDING = "ipending";
    static final String ESTATUS = "estatus";

    public static final String MULTI_DATAA = "multi_dataa";
    public static final String MULTI_DATAB = "multi_datab";
    public static final String MULTI_RESULT = "multi_result";
    public static final String MULTI_N = "multi_n";
    public static final String MULTI_A = "multi_a";
    public static final String MULTI_B = "multi_b";
    public static final String MULTI_C = "multi_c";

    public static final String MULTI_READRA = "multi_readra";
    public static final String MULTI_READRB = "multi_readrb";
    public static final String MULTI_WRITERC = "multi_writerc";

    /**
     * OPCODE_EXTENSION_LOCKED is read from a slave end during connection validation and
     * auto-assignment, and OPCODE_EXTENSION_LOCKED_VALUE is read during validation. BASE_ADDRESS
     * is the connection property that the auto-assigner writes and later reads back.
     */
    public static final String SHARED_COMB_AND_MULTI_PARAM = "sharedCombinationalAndMulticycle";
    public static final String OPCODE_EXTENSION_LOCKED = "opcodeExtensionLocked";
    public static final String OPCODE_EXTENSION_LOCKED_VALUE = "opcodeExtensionLockedValue";
    public static final String BASE_ADDRESS = "baseAddress";

    /**
     * Message keys; toString resolves each constant to display text through StringResource.
     * OPCODE_BASE_WRONG is logged with the base, the slave's full name and the span as format
     * arguments, in that order.
     */
    public enum ErrorMessages {
        OPCODE_EXTENSION_OVER_256,
        CONFLICTING_PORT_ROLES,
        CONFLICTING_PORT_NAMES,
        OPCODE_SURPASS,
        OPCODE_OVERLAP,
        ORPHAN_SLAVE, OPCODE_BASE_WRONG;

        @Override
        public String toString() {
            return StringResource.getResourceString(this);
        }
    }

    /**
     * Kinds of slave timing. ptfName is the fixed string written as ci_inst_type in PTF output,
     * while toString gives resource text for display, so the two are not interchangeable.
     */
    public enum ClockCycleType {
        COMBINATORIAL("combinatorial"), VARIABLE("variable multicycle"), MULTICYCLE("fixed multicycle");

        private String ptfName;

        ClockCycleType(String ptfName) {
            this.ptfName = ptfName;
        }

        public String getPtfName() {
            return ptfName;
        }

        @Override
        public String toString() {
            return StringResource.getResourceString(this);
        }
    };

    /**
     * Property names used by the helpers below. OPCODE_EXT_LOCKED holds the same string as the
     * public OPCODE_EXTENSION_LOCKED, so both name one property.
     */
    private static String OPCODE_EXT = "opcodeExtension";

    private static String OPCODE_EXT_UPGRADE = "opcodeExtensionUpgrade";

    private static String OPCODE_EXT_LOCKED = "opcodeExtensionLocked";

    private static String CI_NAME = "CIName";

    /**
     * set Custom Instruction Slave opcodeExt
     *
     * @param cp
     * @param opcode
     */
    public static void setCISlaveOpcodeExt(IConnectionPoint cp, int opcode) {
        // A point without this property rejects the write with IllegalArgumentException. That
        // exception is ignored, so callers get no sign that the value was not stored.
        try {
            cp.setValue(OPCODE_EXT, opcode);
        } catch (final IllegalArgumentException dropped) {
            /* drop this */
        }
    }

    /***
     *
     * get opcode extension from connection point.
     *
     * @param cp
     *            The slave connection point of a custom instruction
     * @return The integer-typed opcode extension of the connection point, or -1 if the property does not exist
     */
    public static int getCISlaveOpcodeExt(IConnectionPoint cp) {
        try {
            // Unboxes the stored Integer. The -1 fallback below lets callers tell an absent
            // property from opcode 0.
            return cp.getValue(OPCODE_EXT, int.class);
        } catch (final IllegalArgumentException dropped) {
            /* drop this */
        }
        return -1;
    }

    /**
     * set CI name for a slave
     *
     * @param cp
     * @param name
     */
    public static void setCISlaveCIName(IConnectionPoint cp, String name) {
        try {
            cp.setValue(CI_NAME, name);
        } catch (final IllegalArgumentException dropped) {
            /* drop this */
        }
    }

    /**
     * Get CI name from slave connection point.
     *
     * @param cp
     * @return The name of the custom instruction. If the property does not exist, a <code>null</code> is returned.
     */
    public static String getCISlaveCIName(IConnectionPoint cp) {
        try {
            return cp.getValue(CI_NAME, String.class);
        } catch (final IllegalArgumentException dropped) {
            /* drop this */
            return null;
        }
    }

    /**
     * Returns false when the point has no lock property, so points that never declared it count as
     * unlocked.
     */
    public static boolean getCISlaveOpcodeExtLocked(IConnectionPoint cp) {
        try {
            return cp.getValue(OPCODE_EXT_LOCKED, boolean.class);
        } catch (final IllegalArgumentException dropped) {
            return false;
        }
    }

    /**
     * Set opcode extension upgrade
     *
     * @param connection
     *            A non-null connection
     * @param opcode
     *            the new opcode
     */
    public static void setCIConnectionOpcodeExtUpgrade(IConnection connection, int opcode) {
        // Goes through the connection's generic setter. The property name matches
        // CustomInstructionConnection's setOpcodeExtensionUpgrade, which ignores -1 and otherwise
        // sets the base address.
        try {
            connection.setValue(OPCODE_EXT_UPGRADE, opcode);
        } catch (final IllegalArgumentException dropped) {
            /* drop this */
        }
    }

    /***
     * Determine if a connection point is a slave of custom instruction connection point
     *
     * @param cp
     *            A connection point, or null
     * @return TRUE if cp is a non-null end point of the custom instruction connection type, FALSE otherwise.
     */
    public static boolean isCISlaveCP(IConnectionPoint cp) {
        // Start points are masters, so a slave is a non-null point that is not a start and whose
        // type equals the custom-instruction connection type.
        return cp != null && !cp.isStart() && CUSTOM_INSTRUCTION_CONNECTION_TYPE.equals(cp.getType());
    }

    /***
     * calculate the span of a custom instruction connection point
     *
     * @param customInstructionPoint
     *            A non-null CustomInstructionConnectionPoint object
     * @return the span (number of available op codes) of the custom instruction connection point
     */
    public static long getSpan(IConnectionPoint customInstructionPoint) {
        // The span is two to the power of the N port's width: a width of 3 gives 1L << 3 = 8
        // opcodes.
        int width = ElementUtils.getPortWidthByRole(customInstructionPoint, N);
        return (1L << width);
    }

}

/*
 * Turns one custom-instruction connection into a PTF fragment under a SYSTEM root. The fragment
 * holds the slave's module and slave sections, then its SYSTEM_BUILDER_INFO with the enable flag,
 * base address and macro name. MASTERED_BY and IRQ_MASTER entries follow, keyed by the master's
 * module/point path. setConnection must be called before generatePTF.
 */
package com.torrazo.sopcmodel.custominstruction;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.sopcmodel.ptf.IElementGeneratePTF;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.altNode.AltNode;

public class CustomInstructionConnectionGeneratePTF implements IElementGeneratePTF {
	private CustomInstructionConnection connection;

    public void setConnection(CustomInstructionConnection connection) {
        this.connection = connection;
    }

    @Override
    public AltNode generatePTF(IMessageLogger receiver) {
        final IConnectionPoint master = connection.getStart();
        final IConnectionPoint slave = connection.getEnd();
        final String masterName = master.getName();
        final String slaveName = slave.getName();
        final IModule masterModule = master.getModule();
        final IModule slaveModule = slave.getModule();
        // A point with no module is written under the literal name null.
        String masterModuleName = masterModule == null ? "null" : masterModule.getName();
        String slaveModuleName = slaveModule == null ? "null" : slaveModule.getName();
        String masterPath = masterModuleName + "/" + masterName;
        final int arbitrationPriority = this.connection.getArbitrationPriority();

        final AltNode root = new AltNode("SYSTEM");
        final AltNode.Builder builder = new AltNode.Builder(root);

        /** MODULE slave_module_name */
        builder.beginSection("MODULE", slaveModuleName);

        /** SLAVE slave_name */
        builder.beginSection("SLAVE", slaveName);

        builder.beginSection("SYSTEM_BUILDER_INFO");

        builder.addAssignment("Is_Enabled", 1L);

        final long opcodeExtension = connection.getBaseAddress();
        // Only a negative base counts as absent, so the default of 0 still writes Has_Base_Address
        // and a Base_Address of zero.
        final boolean hasOpcodeExtension = (opcodeExtension >= 0);
        builder.addAssignment("Has_Base_Address", hasOpcodeExtension);
        if (hasOpcodeExtension) {
            // Integer.SIZE / 4 is 8, one hex digit for each four bits of a 32-bit value.
            builder.addAssignment("Base_Address", AltString.longTo0xHexString(opcodeExtension, Integer.SIZE / 4));
        }

        /** macro name */
        builder.addAssignment(CustomInstruction.CI_MACRO_NAME, connection.getCIName());
        builder.beginSection("MASTERED_BY", masterPath);
        builder.addAssignment("priority", arbitrationPriority);
        // Closing MASTERED_BY here keeps IRQ_MASTER from being opened inside it.
        builder.endSection();

        builder.beginSection("IRQ_MASTER", masterPath);
        builder.addAssignment("IRQ_Number", "NC");
        builder.endSection();

        return root;
    }
}

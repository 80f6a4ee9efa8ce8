/*
 * Writes the top level HDL of a system: a Verilog module or VHDL entity named after the system,
 * with one port for each port of the system's exported (border) connection points, and no body.
 */
package com.torrazo.sopcmodel.internal.util;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateHDL;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.util.IModuleGenerateFromIPTB;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Produces the text through generateHDL and writes it to a file through generate; both read the
 * ensemble at call time, so later changes to the ensemble show up in the next output.
 */
public final class EnsembleGenerateHDL implements IModuleGenerateHDL, IModuleGenerateFromIPTB {

    private final Ensemble ensemble;

    private EnsembleGenerateHDL(Ensemble ensemble) {
        this.ensemble = ensemble;
    }

    public static EnsembleGenerateHDL create(Ensemble ensemble) {
        return new EnsembleGenerateHDL(ensemble);
    }

    /**
     * Both the module or entity name and the file name come from here, so they always match; a
     * system named soc gives module soc in soc.v, and an unnamed one gives system.
     */
    private String topName() {
        return ensemble.getName() == null ? "system" : ensemble.getName();
    }

    @Override
    public String generateHDL(HDLLanguage language, IMessageLogger logger) {
        // Ports are listed in the order elaborate returns the points, and within each point in
        // that point's own port order.
        List<IPort> ports = new ArrayList<IPort>();
        for (IConnectionPoint point : ensemble.elaborate()) {
            ports.addAll(point.getPorts());
        }
        StringBuilder sb = new StringBuilder();
        String name = topName();
        // Only VHDL selects the VHDL branch; any other value, including null, produces Verilog.
        if (language == HDLLanguage.VHDL) {
            sb.append("library ieee;\nuse ieee.std_logic_1164.all;\n\nentity ").append(name).append(" is\n");
            // The port clause is left out entirely when there are no ports, because an empty VHDL
            // port list is not allowed.
            if (!ports.isEmpty()) {
                sb.append("  port (\n");
                for (int i = 0; i < ports.size(); i++) {
                    IPort p = ports.get(i);
                    // Any direction other than INPUT or OUTPUT, including null, is written as
                    // inout.
                    String dir = p.getDirection() == IPort.Direction.INPUT ? "in" : p.getDirection() == IPort.Direction.OUTPUT ? "out" : "inout";
                    // Width 1 gives a scalar; width 8 gives std_logic_vector(7 downto 0).
                    String type = p.getWidth() == 1 ? "std_logic" : "std_logic_vector(" + (p.getWidth() - 1) + " downto 0)";
                    // A semicolon separates the items but does not follow the last one, as VHDL
                    // requires.
                    sb.append("    ").append(p.getName()).append(" : ").append(dir).append(' ').append(type)
                        .append(i < ports.size() - 1 ? ";\n" : "\n");
                }
                sb.append("  );\n");
            }
            sb.append("end entity ").append(name).append(";\n");
        } else {
            // Unlike the VHDL branch, the Verilog list is always written, so no ports gives an
            // empty module header.
            sb.append("module ").append(name).append(" (\n");
            for (int i = 0; i < ports.size(); i++) {
                IPort p = ports.get(i);
                String dir = p.getDirection() == IPort.Direction.INPUT ? "input" : p.getDirection() == IPort.Direction.OUTPUT ? "output" : "inout";
                // Width 32 gives "[31:0] ", with the trailing space before the name; width 1 gives
                // no range.
                String range = p.getWidth() == 1 ? "" : "[" + (p.getWidth() - 1) + ":0] ";
                sb.append("  ").append(dir).append(" wire ").append(range).append(p.getName())
                    .append(i < ports.size() - 1 ? ",\n" : "\n");
            }
            sb.append(");\nendmodule\n");
        }
        return sb.toString();
    }

    /**
     * Writes the top level in the system's HDL language to name.v or name.vhd in the directory;
     * false when the file cannot be written.
     */
    @Override
    public boolean generate(File directory, IMessageLogger logger) {
        // The ensemble's language decides both the text and the extension, so the two cannot
        // disagree.
        HDLLanguage language = ensemble.getHdlLanguage();
        File file = new File(directory, topName() + (language == HDLLanguage.VHDL ? ".vhd" : ".v"));
        try {
            // Files.write without options creates the file or truncates an existing one. A failure
            // is reported only through the false return.
            Files.write(file.toPath(), generateHDL(language, logger).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

/*
 * Builds a small system through the library, as a caller would, and runs each job of the
 * library on it, printing what each step gives back: a clock source, a processor with an Avalon
 * master, an interrupt receiver and a custom-instruction master, two memories, a serial port with
 * an interrupt sender and an exported conduit, two custom instructions and a tristate conduit
 * pair. The module and point classes below are the caller's own annotated bean classes.
 * Run with: mvn -B -q compile exec:java
 */
package com.torrazo.sopcmodel.example;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort.Direction;
import com.torrazo.entityinterfaces.elementclassext.IElementClassDocumentationInfo.IDocumentUrl.EDocType;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily.EDeviceFamily;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateHDL;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo.ESystemInfoType;
import com.torrazo.librarianinterfaces.ECatalogCardTag;
import com.torrazo.sopcmodel.avalon.AvalonConnectionBase;
import com.torrazo.sopcmodel.avalon.AvalonConnectionPoint;
import com.torrazo.sopcmodel.avalon.AvalonMasterConnectionPointBase;
import com.torrazo.sopcmodel.avalon.AvalonSlaveConnectionPoint;
import com.torrazo.sopcmodel.avalon.AvalonValidation;
import com.torrazo.sopcmodel.avalon.AvalonValidator;
import com.torrazo.sopcmodel.beanelement.BeanConnection;
import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;
import com.torrazo.sopcmodel.beanelement.BeanElementAnnotation;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.beanelement.BeanModule;
import com.torrazo.sopcmodel.custominstruction.CustomInstructionAutoAssignment;
import com.torrazo.sopcmodel.custominstruction.CustomInstructionConnection;
import com.torrazo.sopcmodel.custominstruction.CustomInstructionMasterConnectionPoint;
import com.torrazo.sopcmodel.custominstruction.CustomInstructionSlaveConnectionPoint;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.ensemble.EnsembleGraph;
import com.torrazo.sopcmodel.internal.conversions.Converter;
import com.torrazo.sopcmodel.interrupt.InterruptConnection;
import com.torrazo.sopcmodel.ptf.IElementGeneratePTF;
import com.torrazo.sopcmodel.tristateconduit.TristateConduitSystemValidator;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.ChangeCounter;
import com.torrazo.sopcmodel.util.DisplayHintUtil;
import com.torrazo.sopcmodel.util.DisplayHints;
import com.torrazo.sopcmodel.util.EDisplayHint;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.FileImageCreator;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.ParameterDescriptor;
import com.torrazo.sopcmodel.util.Port;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodePTF;

import java.util.Arrays;
import java.util.Map;

/**
 * Each helper below adds what it makes to the given system or module and returns it with its own
 * type, so buildSystem can keep handles to points for the connections it makes later.
 */
public final class Example {

    /** Base of the example's module kinds. */
    public static class Part extends BeanModule {
        /**
         * Each module kind passes its element class up to BeanModule; make creates instances
         * through BeanElementClass rather than by calling these constructors directly.
         */
        protected Part(BeanElementClass<?> ec) {
            super(ec);
        }
    }

    /**
     * The annotation gives this module class the kind name clock_source; the other kinds get
     * memory, peripheral and cpu the same way.
     */
    @BeanElementAnnotation.Name("clock_source")
    public static class ClockSource extends Part {
        protected ClockSource(BeanElementClass<?> ec) {
            super(ec);
        }
    }

    @BeanElementAnnotation.Name("memory")
    public static class Memory extends Part {
        protected Memory(BeanElementClass<?> ec) {
            super(ec);
        }
    }

    @BeanElementAnnotation.Name("peripheral")
    public static class Peripheral extends Part {
        protected Peripheral(BeanElementClass<?> ec) {
            super(ec);
        }
    }

    /** A processor whose derived parameters ask the system for what they hold. */
    @BeanElementAnnotation.Name("cpu")
    public static class Cpu extends Part {
        private long clockRate;
        private int clockDomain;
        private int resetDomain;
        private int addressWidth;
        private String addressMap;
        private long interruptsUsed;
        private String customInstructionSlaves;
        private String deviceFamily;

        protected Cpu(BeanElementClass<?> ec) {
            super(ec);
        }

        @Override
        public void customizeParameterDescriptors(Map<String, ParameterDescriptor> pds) {
            // Each key must match a property of this class (clockRate, clockDomain and so on), or
            // pds.get returns null and the call fails. The second argument names the point the
            // value is read from: clk, reset, data_master, irq and custom_instruction_master are
            // the names buildSystem gives the cpu's points. Renaming any of those points breaks
            // the matching lookup here.
            pds.get("clockRate").setSystemInfo(ESystemInfoType.CLOCK_RATE, "clk");
            pds.get("clockDomain").setSystemInfo(ESystemInfoType.CLOCK_DOMAIN, "clk");
            pds.get("resetDomain").setSystemInfo(ESystemInfoType.RESET_DOMAIN, "reset");
            pds.get("addressWidth").setSystemInfo(ESystemInfoType.ADDRESS_WIDTH, "data_master");
            pds.get("addressMap").setSystemInfo(ESystemInfoType.ADDRESS_MAP, "data_master");
            pds.get("interruptsUsed").setSystemInfo(ESystemInfoType.INTERRUPTS_USED, "irq");
            pds.get("customInstructionSlaves").setSystemInfo(ESystemInfoType.CUSTOM_INSTRUCTION_SLAVES, "custom_instruction_master");
            // Device family belongs to the whole system, so no point name is given.
            pds.get("deviceFamily").setSystemInfo(ESystemInfoType.DEVICE_FAMILY, null);
        }

        /**
         * These getters are marked derived and their values come from the system; main calls
         * validate before it reads them in section 3.
         */
        @BeanElementAnnotation.Derived
        public long getClockRate() { return clockRate; }
        public void setClockRate(long v) { clockRate = v; }
        @BeanElementAnnotation.Derived
        public int getClockDomain() { return clockDomain; }
        public void setClockDomain(int v) { clockDomain = v; }
        @BeanElementAnnotation.Derived
        public int getResetDomain() { return resetDomain; }
        public void setResetDomain(int v) { resetDomain = v; }
        @BeanElementAnnotation.Derived
        public int getAddressWidth() { return addressWidth; }
        public void setAddressWidth(int v) { addressWidth = v; }
        @BeanElementAnnotation.Derived
        public String getAddressMap() { return addressMap; }
        public void setAddressMap(String v) { addressMap = v; }
        @BeanElementAnnotation.Derived
        public long getInterruptsUsed() { return interruptsUsed; }
        public void setInterruptsUsed(long v) { interruptsUsed = v; }
        @BeanElementAnnotation.Derived
        public String getCustomInstructionSlaves() { return customInstructionSlaves; }
        public void setCustomInstructionSlaves(String v) { customInstructionSlaves = v; }
        @BeanElementAnnotation.Derived
        public String getDeviceFamily() { return deviceFamily; }
        public void setDeviceFamily(String v) { deviceFamily = v; }
    }

    /** A clock output or input. */
    public static class ClockPoint extends BeanConnectionPoint {
        private long clockRate;
        /**
         * This flag goes with clockRate; buildSystem sets both on the clock source's output.
         */
        private boolean clockRateKnown;
        /**
         * EnsembleWalker.getClockSource reads associatedDirectClock from a driving clock output to
         * go on to a further clock input of the same module. buildSystem leaves it unset on clk_0.
         */
        private String associatedDirectClock;

        protected ClockPoint(BeanElementClass<?> ec) {
            super(ec);
        }

        public long getClockRate() { return clockRate; }
        public void setClockRate(long v) { clockRate = v; }
        public boolean isClockRateKnown() { return clockRateKnown; }
        public void setClockRateKnown(boolean v) { clockRateKnown = v; }
        public String getAssociatedDirectClock() { return associatedDirectClock; }
        public void setAssociatedDirectClock(String v) { associatedDirectClock = v; }
    }

    /** A reset output or input. */
    public static class ResetPoint extends BeanConnectionPoint {
        private String associatedDirectReset;
        private String[] associatedResetSinks;

        protected ResetPoint(BeanElementClass<?> ec) {
            super(ec);
        }

        public String getAssociatedDirectReset() { return associatedDirectReset; }
        public void setAssociatedDirectReset(String v) { associatedDirectReset = v; }
        public String[] getAssociatedResetSinks() { return associatedResetSinks; }
        public void setAssociatedResetSinks(String[] v) { associatedResetSinks = v; }
    }

    public static <T extends IElement> T make(Class<T> kind) {
        // Each call builds a fresh element class for the kind and asks it for a new instance.
        return BeanElementClass.create(kind).newInstance();
    }

    /**
     * Modules join the system in call order. main depends on that order when it looks modules up
     * by index: 0 clk_0, 1 cpu, 2 ram, 3 rom, 4 uart.
     */
    public static <M extends Part> M module(Ensemble system, Class<M> kind, String name) {
        M m = make(kind);
        m.setName(name);
        system.addElement(m);
        return m;
    }

    /** A point of the module; type null keeps the kind's own type. Ports are name:role:width:in|out. */
    public static <P extends BeanConnectionPoint> P point(BeanModule m, Class<P> kind, String name, String type, boolean start, String... ports) {
        P p = make(kind);
        p.setName(name);
        // With type null, the start flag is also ignored, so kinds such as
        // AvalonSlaveConnectionPoint keep both their own type and their own direction.
        if (type != null) {
            p.setType(type);
            p.setStart(start);
        }
        for (String s : ports) {
            // A spec needs four colon-separated fields. Fewer fields throws
            // ArrayIndexOutOfBoundsException, and a width that is not an integer throws
            // NumberFormatException. Example: "txd:export:1:out" gives port txd, role export,
            // width 1, OUTPUT. Any fourth field other than "in" gives OUTPUT.
            String[] f = s.split(":");
            p.addPort(new Port(f[0], f[1], Integer.parseInt(f[2]), f[3].equals("in") ? Direction.INPUT : Direction.OUTPUT));
        }
        // Returns whatever addConnectionPoint hands back, typed as the point's kind.
        return m.addConnectionPoint(p);
    }

    /** Clock and reset inputs named clk and reset. */
    public static void clockAndReset(BeanModule m) {
        // The names clk and reset are the ones the cpu's system-info lookups, the associatedClock
        // and associatedReset settings and the wiring loop in buildSystem all find by name.
        point(m, ClockPoint.class, "clk", "clock", false, "clk:clk:1:in");
        point(m, ResetPoint.class, "reset", "reset", false, "reset_n:reset_n:1:in");
    }

    /**
     * Start and end are set before the connection joins the system.
     */
    public static <C extends BeanConnection> C connect(Ensemble system, Class<C> kind, IConnectionPoint start, IConnectionPoint end) {
        C c = make(kind);
        c.setStart(start);
        c.setEnd(end);
        system.addElement(c);
        return c;
    }

    public static AvalonSlaveConnectionPoint slave(BeanModule m, int addressBits, int dataBits) {
        // Every slave is named s1. addressBits sets the width of the address port and dataBits the
        // width of both data ports.
        AvalonSlaveConnectionPoint s = point(m, AvalonSlaveConnectionPoint.class, "s1", null, false, "address:address:" + addressBits + ":in",
            "readdata:readdata:" + dataBits + ":out", "writedata:writedata:" + dataBits + ":in", "read:read:1:in", "write:write:1:in");
        // These names point at the clk and reset inputs that clockAndReset adds, so a module must
        // get those first.
        s.setAssociatedClock("clk");
        s.setAssociatedReset("reset");
        return s;
    }

    public static AvalonConnectionBase avalon(Ensemble system, IConnectionPoint master, IConnectionPoint slave, long base) {
        AvalonConnectionBase c = connect(system, AvalonConnectionBase.class, master, slave);
        // The base address is where the slave sits in the master's address space.
        c.setBaseAddress(base);
        return c;
    }

    /** The example system, named demo, in the classic (SOPC) fabric. */
    public static Ensemble buildSystem() {
        Ensemble sys = Ensemble.create();
        sys.setName("demo");
        sys.setDeviceFamily(EDeviceFamily.MID_RANGE);
        ClockSource clk0 = module(sys, ClockSource.class, "clk_0");
        ClockPoint clkOut = point(clk0, ClockPoint.class, "clk", "clock", true, "clk:clk:1:out");
        // 50000000 is a 50 MHz clock, and marking it known lets the rate be passed on as system
        // info.
        clkOut.setClockRate(50000000L);
        clkOut.setClockRateKnown(true);
        // The reset output is a start point, like the clock output, so it can drive the reset
        // inputs.
        ResetPoint rstOut = point(clk0, ResetPoint.class, "clk_reset", "reset", true, "reset_n:reset_n:1:out");

        Cpu cpu = module(sys, Cpu.class, "cpu");
        clockAndReset(cpu);
        AvalonMasterConnectionPointBase dm = point(cpu, AvalonMasterConnectionPointBase.class, "data_master", null, true,
            "address:address:32:out", "readdata:readdata:32:in", "writedata:writedata:32:out", "read:read:1:out",
            "write:write:1:out", "waitrequest:waitrequest:1:in");
        dm.setAssociatedClock("clk");
        dm.setAssociatedReset("reset");
        // The interrupt receiver is a 32-bit input start point. The uart's one-bit output is the
        // end point of the interrupt connection.
        BeanConnectionPoint irq = point(cpu, BeanConnectionPoint.class, "irq", "interrupt", true, "irq:irq:32:in");
        // This point has no ports, and its kind supplies type and direction.
        CustomInstructionMasterConnectionPoint cim = point(cpu, CustomInstructionMasterConnectionPoint.class, "custom_instruction_master", null, true);

        Memory ram = module(sys, Memory.class, "ram");
        clockAndReset(ram);
        Memory rom = module(sys, Memory.class, "rom");
        clockAndReset(rom);
        Peripheral uart = module(sys, Peripheral.class, "uart");
        clockAndReset(uart);
        BeanConnectionPoint uartIrq = point(uart, BeanConnectionPoint.class, "irq", "interrupt", false, "irq:irq:1:out");
        // A conduit whose txd port has role export. It is the point section 4 names serial in the
        // other fabric. In the classic fabric's naming, this port of uart becomes txd_uart.
        point(uart, BeanConnectionPoint.class, "external", "conduit", true, "txd:export:1:out");
        Peripheral ci0 = module(sys, Peripheral.class, "ci0");
        Peripheral ci1 = module(sys, Peripheral.class, "ci1");
        Peripheral tcm = module(sys, Peripheral.class, "tcm");
        Peripheral tcs = module(sys, Peripheral.class, "tcs");
        BeanConnectionPoint tcmOut = point(tcm, BeanConnectionPoint.class, "out", "tristate_conduit", true, "data:data:8:out");
        BeanConnectionPoint tcsIn = point(tcs, BeanConnectionPoint.class, "in", "tristate_conduit", false, "data:data:8:in");

        // Two connections per module, in the order clock then reset, make connections 0 to 7. The
        // Avalon connections that follow are 8 to 10, the interrupt is 11, the custom instructions
        // are 12 and 13, and the tristate pair is 14. main fetches rom's connection as index 9 on
        // this basis.
        for (IModule m : Arrays.asList(cpu, ram, rom, uart)) {
            connect(sys, BeanConnection.class, clkOut, ElementUtils.getConnectionPoint(m, "clk"));
            connect(sys, BeanConnection.class, rstOut, ElementUtils.getConnectionPoint(m, "reset"));
        }
        // The bases are 0x0, 0x1000 and 0x2000 for ram, rom and uart. Section 2 moves rom to 0x800
        // so that it overlaps ram.
        avalon(sys, dm, slave(ram, 10, 32), 0x0);
        avalon(sys, dm, slave(rom, 10, 32), 0x1000);
        avalon(sys, dm, slave(uart, 3, 16), 0x2000);
        connect(sys, InterruptConnection.class, irq, uartIrq).setIrqNumber(3);
        // nPort is read and then raised, so ci0 gets port 2 and ci1 gets port 3.
        int nPort = 2;
        for (Peripheral ci : Arrays.asList(ci0, ci1)) {
            CustomInstructionSlaveConnectionPoint s = point(ci, CustomInstructionSlaveConnectionPoint.class, "s1", null, false,
                "dataa:dataa:32:in", "datab:datab:32:in", "result:result:32:out");
            s.setNPort(nPort++);
            // Each custom instruction is named after its module: ci0 and ci1.
            connect(sys, CustomInstructionConnection.class, cim, s).setCIName(ci.getName());
        }
        // The tristate pair gets a plain connection and no clock or reset; section 10's tristate
        // validator checks it.
        connect(sys, BeanConnection.class, tcmOut, tcsIn);
        return sys;
    }

    private static void section(String title) {
        // A blank line, then the heading, so each section stands apart in the output.
        System.out.println();
        System.out.println("== " + title);
    }

    public static void main(String[] args) throws Exception {
        Ensemble sys = buildSystem();
        // Lookups by index assume the module order from buildSystem. getModules() without an
        // argument lists only enabled modules, so these lookups hold only while every module is
        // enabled.
        IModule cpu = sys.getModules().get(1);
        IModule uart = sys.getModules().get(4);
        MessageLogger log = MessageLogger.create();

        section("1. build, enable, sort, bonus data");
        System.out.println("modules: " + sys.getModules().size() + ", connections: " + sys.getConnections().size());
        // While uart is disabled, getModules() shrinks by one and getModules(true) does not. uart
        // is enabled again at once, before any later index lookup.
        sys.setEnabled(uart, false);
        System.out.println("uart disabled: enabled modules " + sys.getModules().size() + ", all " + sys.getModules(true).size());
        sys.setEnabled(uart, true);
        sys.setSortIndex(cpu, 1);
        System.out.println("cpu sort index: " + sys.getSortIndex(cpu));
        sys.getElementBonusData(cpu).put("_tags", "core");
        // The clock domain name is stored as bonus data on clk_0's clk output, beside the cpu's
        // own tags.
        sys.getElementBonusData(ElementUtils.getConnectionPoint(sys.getModules().get(0), "clk")).put(Ensemble.BONUS_CLOCK_DOMAIN_NAME, "main");
        // The bonus data goes out as PTF text and is parsed back. getChild(0) takes the first
        // section of the parsed tree, and the restored cpu entry shows whether the round trip kept
        // it.
        String bonusText = AltNodePTF.toPTFString(sys.getBonusData());
        System.out.print(bonusText);
        sys.setBonusData(AltNodePTF.ptfFromString(bonusText).getChild(0));
        System.out.println("restored cpu bonus data: " + sys.getElementBonusData(cpu));

        section("2. validation");
        System.out.println("valid: " + sys.validate(log));
        System.out.print(log);
        IModule ram = sys.getModules().get(2);
        // Index 9 is rom's Avalon connection under the order built above; the cast fails if that
        // order changes.
        AvalonConnectionBase romConnection = (AvalonConnectionBase) sys.getConnections().get(9);
        // A keyword as a name and rom moved to 0x800 over ram should both be reported. Both are
        // put back right after, because later sections expect the names ram and rom and a valid
        // map.
        ram.setName("module");
        romConnection.setBaseAddress(0x800);
        MessageLogger bad = MessageLogger.create();
        System.out.println("with a keyword name and overlapping slaves, valid: " + sys.validate(bad));
        System.out.print(bad);
        ram.setName("ram");
        romConnection.setBaseAddress(0x1000);

        section("3. propagated system info of cpu");
        // Validating again after the restore refreshes the derived cpu values before they are
        // printed.
        sys.validate(MessageLogger.create());
        for (String p : Arrays.asList("clockRate", "clockDomain", "resetDomain", "addressWidth", "addressMap", "interruptsUsed", "customInstructionSlaves", "deviceFamily")) {
            System.out.println(p + " = " + cpu.getValueString(p));
        }

        section("4. border connection points");
        for (Map.Entry<IConnectionPoint, IConnectionPoint> e : sys.getBorderConnectionPointMap().entrySet()) {
            System.out.println("SOPC: " + ElementUtils.getConnectionPointFullName(e.getKey()) + " -> " + e.getValue().getName() + " " + e.getValue().getPorts());
        }
        // Europa mode is switched off while the serial border point is set, the points are
        // elaborated and Verilog is generated. It is switched back on at the end of this section.
        sys.setEuropaMode(false);
        sys.setBorderConnectionPoint("serial", "uart", "external");
        for (IConnectionPoint p : sys.elaborate()) {
            System.out.println("QSYS: " + p.getName() + " " + p.getPorts());
        }
        System.out.print(sys.getExtension(IModuleGenerateHDL.class).generateHDL(IModuleGenerateHDL.HDLLanguage.VERILOG, log));
        sys.setEuropaMode(true);

        section("5. Avalon checks");
        MessageLogger avalonLog = MessageLogger.create();
        System.out.println("AvalonValidator: " + AvalonValidator.create().validate(sys, sys.getFabricMode(), avalonLog));
        AvalonConnectionPoint dataMaster = (AvalonConnectionPoint) ElementUtils.getConnectionPoint(cpu, "data_master");
        // Both checks write to the same logger, so findings from the first call and the second
        // appear together.
        AvalonValidation.doSharedValidation(dataMaster, avalonLog, true);
        // Replacing readdata with a 16-bit port leaves it narrower than the 32-bit writedata.
        // data_master keeps this port for the rest of main.
        dataMaster.removePort(ElementUtils.getPortByRole(dataMaster, "readdata"));
        dataMaster.addPort(new Port("readdata", "readdata", 16, Direction.INPUT));
        AvalonValidation.doSharedValidation(dataMaster, avalonLog, true);
        System.out.print(avalonLog.getMessages().isEmpty() ? "no findings\n" : avalonLog.toString());

        section("6. custom-instruction opcodes and PTF");
        // Opcodes must be assigned before getBaseAddress can show them; for custom instructions
        // the base address holds the opcode.
        CustomInstructionAutoAssignment.doAutoAssign(sys);
        for (IConnection c : sys.getConnections()) {
            if (c instanceof CustomInstructionConnection) {
                CustomInstructionConnection ci = (CustomInstructionConnection) c;
                System.out.println(ci.getCIName() + " base opcode " + ci.getBaseAddress());
                // For each custom instruction, both the connection's PTF and its slave point's PTF
                // are printed.
                System.out.print(ci.getExtension(IElementGeneratePTF.class).generatePTF(log));
                System.out.print(c.getEnd().getExtension(IElementGeneratePTF.class).generatePTF(log));
            }
        }
        // The PTF of the whole system comes last, so it includes the assigned opcodes.
        System.out.print(sys.getExtension(IElementGeneratePTF.class).generatePTF(log));

        section("7. EnsembleGraph");
        EnsembleGraph g = EnsembleGraph.create(sys);
        // Each connection node of data_master leads to the node at its other end.
        for (EnsembleGraph.ConnectionNode n : g.getConnectionPointNode(dataMaster).getConnectionNodes()) {
            System.out.println("data_master reaches " + n.getOtherNode(g.getConnectionPointNode(dataMaster)));
        }
        System.out.println("true masters: " + g.getMasters(false).size() + " of " + g.getModuleNodes().size() + " modules");

        section("8. Converter");
        Converter c = Converter.getBasicConverter();
        // Hexadecimal text is converted to a number and back. The fourth argument of the second
        // call is passed as true.
        Integer sixteen = c.convert("0x10", String.class, Integer.class);
        System.out.println("\"0x10\" -> " + sixteen + " -> " + c.convert(sixteen, Integer.class, String.class, true));
        // The first element holds a comma, so the round trip shows how the list text keeps "a,b"
        // apart from "c".
        String listText = c.convert(new String[]{"a,b", "c"}, String[].class, String.class);
        System.out.println("String[] -> " + listText + " -> " + Arrays.toString(c.convert(listText, String.class, String[].class)));
        AltNode node = new AltNode("MODULE", "cpu");
        node.setValue("WIZARD_SCRIPT_ARGUMENTS.width", 32);
        String ptf = c.convert(node, AltNode.class, String.class);
        System.out.print(ptf);
        // The node goes to PTF text and back again, and the copy is compared with the original.
        System.out.println("PTF round trip equal: " + node.equals(c.convert(ptf, String.class, AltNode.class)));

        section("9. CatalogCard");
        CatalogCard card = CatalogCard.create();
        card.setName("demo_system");
        card.setDisplayName("Demo System");
        card.setVersionS("1.2 build 7");
        card.setType(IModule.class);
        // Categories are passed with surrounding spaces as given.
        card.setCategories(" Systems ", "Examples");
        card.getTags().put(ECatalogCardTag.AUTHOR, "Example Vendor");
        card.setTag2("hidden", "false");
        card.addDocumentUrl("Guide", EDocType.USER_GUIDE, "https://example.invalid/guide");
        // The copy is made from the first card, and its document list is printed to show what was
        // carried over.
        CatalogCard copy = CatalogCard.create(card);
        System.out.print(CatalogCard.toString(copy));
        System.out.println("copied documents: " + copy.getDocumentUrls());
        sys.setCatalogCardContents(card);
        System.out.print(sys.getCatalogCard());

        section("10. display hints, change counter, image creator, tristate validator");
        DisplayHints hints = new DisplayHints("TAB", "COLUMNS:2");
        System.out.println(hints + ": COLUMNS = " + DisplayHintUtil.getHintValue(hints, EDisplayHint.COLUMNS) + ", TABLE " + DisplayHintUtil.hasHint(hints, EDisplayHint.TABLE));
        ChangeCounter counter = new ChangeCounter();
        // The counter is saved before it is attached to the system, so only the renames that
        // follow are new changes.
        counter.saveChanges();
        sys.addElementChangeListener(counter);
        uart.setName("serial_port");
        // The second rename puts the original name back, so later code still finds uart.
        uart.setName("uart");
        System.out.print(counter);
        FileImageCreator image = new FileImageCreator("logo", "Logo", "logo.png");
        ChangeCounter imageChanges = new ChangeCounter();
        // A separate counter listens to the image alone, so its count covers only the filename
        // change.
        image.addChangeListener(imageChanges);
        image.setFilename("logo2.png");
        System.out.println("image " + image.getFilename() + ", changes " + imageChanges.getChangeCount());
        System.out.println("tristate validator: " + TristateConduitSystemValidator.create().validate(sys, sys.getFabricMode(), log));
    }
}

/*
 * One short test for each job of the library, run on the example system as a caller builds it.
 */
package com.torrazo.sopcmodel.ensemble;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IPort.Direction;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.librarianinterfaces.ECatalogCardTag;
import com.torrazo.sopcmodel.avalon.AvalonConnectionPoint;
import com.torrazo.sopcmodel.avalon.AvalonMasterConnectionPointBase;
import com.torrazo.sopcmodel.avalon.AvalonMessages;
import com.torrazo.sopcmodel.avalon.AvalonValidation;
import com.torrazo.sopcmodel.avalon.AvalonValidator;
import com.torrazo.sopcmodel.custominstruction.CustomInstructionAutoAssignment;
import com.torrazo.sopcmodel.custominstruction.CustomInstructionConnection;
import com.torrazo.sopcmodel.custominstruction.CustomInstructionMasterConnectionPoint;
import com.torrazo.sopcmodel.custominstruction.CustomInstructionSlaveConnectionPoint;
import com.torrazo.sopcmodel.example.Example;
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
import com.torrazo.sopcmodel.util.Message;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.Port;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodePTF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Each test that needs a system builds a fresh one with Example.buildSystem, so no test sees
 * another's changes and the tests can run in any order.
 */
class JobsTest {

    /**
     * Fails the test, with the name as its message, when no module has that name, so callers can
     * use the result without a null check.
     */
    static IModule module(Ensemble sys, String name) {
        IModule m = EnsembleUtils.findModule(sys, name);
        assertNotNull(m, name);
        return m;
    }

    /**
     * Gives the problem enum of each logged message in log order, so a test can compare the exact
     * list of problems. Each IMessage is cast to Message, so a logger holding any other IMessage
     * type throws ClassCastException here.
     */
    static List<Enum<?>> problems(MessageLogger log) {
        List<Enum<?>> result = new ArrayList<>();
        for (IMessage m : log.getMessages()) {
            result.add(((Message) m).getProblemEnum());
        }
        return result;
    }

    @Test
    void buildEnableSortAndBonusDataRoundTrip() throws Exception {
        Ensemble sys = Example.buildSystem();
        IModule uart = module(sys, "uart");
        // The example has nine modules; with uart disabled, getModules() is expected to give 8 and
        // getModules(true) all 9.
        sys.setEnabled(uart, false);
        assertEquals(8, sys.getModules().size());
        assertEquals(9, sys.getModules(true).size());
        assertFalse(sys.isEnabled(uart));
        sys.setEnabled(uart, true);
        IModule cpu = module(sys, "cpu");
        sys.setSortIndex(cpu, 4);
        assertEquals(4, sys.getSortIndex(cpu));
        sys.getElementBonusData(cpu).put("_tags", "core");
        // The key holds a space and a dot and is expected back as clock_domain_name after the
        // round trip.
        sys.getElementBonusData(cpu).put("clock domain.name", "main");
        sys.getElementBonusData(uart).put("_enabled", false);
        // toPTFString of a non-root node writes that node itself as one top-level section.
        String text = AltNodePTF.toPTFString(sys.getBonusData());

        Ensemble again = Example.buildSystem();
        // ptfFromString returns a root around the parsed text, so the saved node is the root's
        // first child.
        again.setBonusData(AltNodePTF.ptfFromString(text).getChild(0));
        assertEquals("core", again.getElementBonusData(module(again, "cpu")).get("_tags"));
        assertEquals("main", again.getElementBonusData(module(again, "cpu")).get("clock_domain_name"));
        assertFalse(again.isEnabled(module(again, "uart")));
        // The _enabled entry is expected to set the module's enabled state on load and then be
        // gone from its bonus data.
        assertFalse(again.getElementBonusData(module(again, "uart")).containsKey("_enabled"));
    }

    @Test
    void validationPassesTheExampleAndReportsFaults() {
        Ensemble sys = Example.buildSystem();
        MessageLogger log = MessageLogger.create();
        assertTrue(sys.validate(log));
        assertFalse(log.hasErrors());

        // "module" is a Verilog keyword, so renaming ram to it must turn validation from passing
        // to failing with an error naming it.
        module(sys, "ram").setName("module");
        MessageLogger bad = MessageLogger.create();
        assertFalse(sys.validate(bad));
        assertTrue(bad.hasErrors());
        assertTrue(bad.toString().contains("\"module\" is a Verilog or VHDL keyword"), bad.toString());
    }

    @Test
    void propagationFillsSystemInfo() {
        Ensemble sys = Example.buildSystem();
        Example.Cpu other = Example.module(sys, Example.Cpu.class, "other_cpu");
        Example.Peripheral ci2 = Example.module(sys, Example.Peripheral.class, "ci2");
        // A second CPU is linked to ci2, so ci2 is expected in other_cpu's customInstructionSlaves
        // and not in cpu's.
        Example.connect(sys, CustomInstructionConnection.class,
            Example.point(other, CustomInstructionMasterConnectionPoint.class, "custom_instruction_master", null, true),
            Example.point(ci2, CustomInstructionSlaveConnectionPoint.class, "s1", null, false)).setCIName("ci2");
        // validate is called for the module values it fills in; its result and messages are
        // ignored.
        sys.validate(MessageLogger.create());
        IModule cpu = module(sys, "cpu");
        assertEquals(50000000L, (long) cpu.getValue("clockRate", long.class));
        assertEquals(14, (int) cpu.getValue("addressWidth", int.class));
        // interruptsUsed is a bit mask: 8 is 1 << 3, one interrupt numbered 3, read the same way
        // as 1 << 5 in the last test.
        assertEquals(8L, (long) cpu.getValue("interruptsUsed", long.class));
        // The address map is XML with single-quoted attributes; rom.s1 spans 0x1000 to 0x2000.
        assertTrue(cpu.getValueString("addressMap").contains("<slave name='rom.s1' start='0x1000' end='0x2000' />"));
        assertTrue(cpu.getValueString("customInstructionSlaves").contains("name='ci1'"));
        assertFalse(cpu.getValueString("customInstructionSlaves").contains("name='ci2'"));
        assertTrue(module(sys, "other_cpu").getValueString("customInstructionSlaves").contains("name='ci2'"));
        assertEquals("Mid-range FPGA", cpu.getValueString("deviceFamily"));
        assertNotEquals(0, (int) cpu.getValue("clockDomain", int.class));
    }

    @Test
    void borderPointsInBothFabrics() {
        Ensemble sys = Example.buildSystem();
        // The map is keyed by the inner connection point, and the exported point is named
        // module_point, here uart_external.
        Map<IConnectionPoint, IConnectionPoint> sopc = sys.getBorderConnectionPointMap();
        IConnectionPoint external = ElementUtils.getConnectionPoint(module(sys, "uart"), "external");
        assertEquals("uart_external", sopc.get(external).getName());

        // In the other fabric mode, a border point named serial exports uart's external point, and
        // elaborate must give exactly that one point.
        sys.setEuropaMode(false);
        sys.setBorderConnectionPoint("serial", "uart", "external");
        List<String> names = new ArrayList<>();
        for (IConnectionPoint p : sys.elaborate()) {
            names.add(p.getName());
        }
        assertEquals(Arrays.asList("serial"), names);
    }

    @Test
    void avalonChecksReportWrongDataWidth() {
        Ensemble sys = Example.buildSystem();
        MessageLogger log = MessageLogger.create();
        // The unchanged example must pass the Avalon checks.
        assertTrue(AvalonValidator.create().validate(sys, sys.getFabricMode(), log));
        AvalonConnectionPoint slave = (AvalonConnectionPoint) ElementUtils.getConnectionPoint(module(sys, "rom"), "s1");
        AvalonValidation.doSharedValidation(slave, log, true);
        assertFalse(log.hasErrors(), log.toString());
        AvalonMasterConnectionPointBase dm = (AvalonMasterConnectionPointBase) ElementUtils.getConnectionPoint(module(sys, "cpu"), "data_master");
        // The data master is made tightly coupled and given another Avalon connection at 0x3000;
        // that validation writes to a separate logger, so nothing it reports enters log.
        dm.setTightlyCoupled(true);
        Example.avalon(sys, dm, null, 0x3000);
        AvalonValidator.create().validate(sys, sys.getFabricMode(), MessageLogger.create());

        slave.removePort(ElementUtils.getPortByRole(slave, "readdata"));
        // Swapping readdata for a 16-bit port leaves it narrower than writedata.
        slave.addPort(new Port("readdata", "readdata", 16, Direction.OUTPUT));
        AvalonValidation.doSharedValidation(slave, log, true);
        // The list must hold exactly this one problem, so the earlier shared validation must have
        // logged nothing at any level.
        assertEquals(Arrays.asList(AvalonMessages.READDATA_AND_WRITEDATA_WIDTH_MUST_MATCH), problems(log));
    }

    @Test
    void customInstructionsGetDistinctOpcodesAndPtf() {
        Ensemble sys = Example.buildSystem();
        // Auto-assignment must give the two custom instruction connections two different base
        // addresses, which the set size of 2 checks.
        CustomInstructionAutoAssignment.doAutoAssign(sys);
        Set<Long> opcodes = new HashSet<>();
        MessageLogger log = MessageLogger.create();
        for (CustomInstructionConnection c : sys.getElements(CustomInstructionConnection.class)) {
            opcodes.add(c.getBaseAddress());
            String ptf = c.getExtension(IElementGeneratePTF.class).generatePTF(log).toString();
            assertTrue(ptf.contains("MODULE \"" + c.getCIName() + "\""), ptf);
            // The base address is printed as eight uppercase hex digits, so 5 would appear as
            // "0x00000005".
            assertTrue(ptf.contains("Base_Address = \"" + String.format("0x%08X", c.getBaseAddress()) + "\""), ptf);
            String point = c.getEnd().getExtension(IElementGeneratePTF.class).generatePTF(log).toString();
            assertTrue(point.contains("Bus_Type = \"nios_custom_instruction\""), point);
        }
        assertEquals(2, opcodes.size());
    }

    @Test
    void systemPtfHoldsModulesAndConnections() {
        Ensemble sys = Example.buildSystem();
        // The system PTF must hold a MODULE entry for each module that getModules() returns.
        String ptf = sys.getExtension(IElementGeneratePTF.class).generatePTF(MessageLogger.create()).toString();
        for (IModule m : sys.getModules()) {
            assertTrue(ptf.contains("MODULE \"" + m.getName() + "\""), m.getName());
        }
        // The slave side names its master as module/point.
        assertTrue(ptf.contains("MASTERED_BY \"cpu/data_master\""), ptf);
    }

    @Test
    void graphFollowsConnections() {
        Ensemble sys = Example.buildSystem();
        EnsembleGraph g = EnsembleGraph.create(sys);
        IConnectionPoint dm = ElementUtils.getConnectionPoint(module(sys, "cpu"), "data_master");
        EnsembleGraph.ConnectionPointNode node = g.getConnectionPointNode(dm);
        List<String> reached = new ArrayList<>();
        // getOtherNode gives the far end of each connection; the expected list depends on the
        // order of getConnectionNodes.
        for (EnsembleGraph.ConnectionNode n : node.getConnectionNodes()) {
            reached.add(ElementUtils.getConnectionPointFullName(n.getOtherNode(node).getConnectionPoint()));
        }
        assertEquals(Arrays.asList("ram.s1", "rom.s1", "uart.s1"), reached);
        assertEquals(9, g.getModuleNodes().size());
        assertTrue(g.getMasters(false).contains(dm));
    }

    @Test
    void converterConvertsBothWays() {
        Converter c = Converter.getBasicConverter();
        // "0x10" is read as hex, giving 16.
        assertEquals(16, c.convert("0x10", String.class, Integer.class));
        // With the extra flag true, the number is written in hex padded to eight digits.
        assertEquals("0x00000010", c.convert(16, Integer.class, String.class, true));
        // The first element holds a comma and the last is empty, so the joined string must keep
        // both for the split to give the same three strings back.
        String list = c.convert(new String[]{"a,b", "c", ""}, String[].class, String.class);
        assertEquals(Arrays.asList("a,b", "c", ""), Arrays.asList(c.convert(list, String.class, String[].class)));
        AltNode node = new AltNode("MODULE", "cpu");
        // setValue adds the section WIZARD_SCRIPT_ARGUMENTS under MODULE and the assignment width
        // inside it.
        node.setValue("WIZARD_SCRIPT_ARGUMENTS.width", 32);
        String ptf = c.convert(node, AltNode.class, String.class);
        assertTrue(ptf.contains("width = \"32\";"), ptf);
        // AltNode equality compares kind, name, value and children, so the parse must give a
        // section equal to node, not a root holding it.
        assertEquals(node, c.convert(ptf, String.class, AltNode.class));
    }

    @Test
    void catalogCardCopiesAndPrints() {
        CatalogCard card = CatalogCard.create();
        card.setName("demo_system");
        card.setVersionS("1.2 build 7");
        card.setType(IModule.class);
        card.setCategories(" Systems ", "Examples");
        card.getTags().put(ECatalogCardTag.AUTHOR, "Vendor");
        CatalogCard copy = CatalogCard.create(card);
        assertEquals("demo_system", copy.getName());
        assertEquals("Vendor", copy.getTag(ECatalogCardTag.AUTHOR));
        assertEquals(Arrays.asList("Systems", "Examples"), copy.getCategories());
        String text = CatalogCard.toString(copy);
        assertTrue(text.contains("version: 1.2") && text.contains("AUTHOR=\"Vendor\""), text);
    }

    @Test
    void hintsCounterImageAndTristateValidator() {
        // A hint with a colon carries a value, so COLUMNS has "2" and TAB has none.
        DisplayHints hints = new DisplayHints("TAB", "COLUMNS:2");
        assertEquals("2", DisplayHintUtil.getHintValue(hints, EDisplayHint.COLUMNS));
        assertTrue(DisplayHintUtil.hasHint(hints, EDisplayHint.TAB));
        // TABLE shares its first letters with TAB but must not match, so a hint is found only by
        // its whole name.
        assertFalse(DisplayHintUtil.hasHint(hints, EDisplayHint.TABLE));

        Ensemble sys = Example.buildSystem();
        ChangeCounter counter = new ChangeCounter();
        // saveChanges comes before the listener is added, so the single rename is expected to
        // leave a count of exactly 1.
        counter.saveChanges();
        sys.addElementChangeListener(counter);
        module(sys, "uart").setName("serial_port");
        // The counter's text is expected to show the rename as old name -> new name.
        assertTrue(counter.toString().contains("uart -> serial_port"), counter.toString());
        assertEquals(1, counter.getChangeCount());

        FileImageCreator image = new FileImageCreator("logo", "Logo", "logo.png");
        ChangeCounter imageChanges = new ChangeCounter();
        image.addChangeListener(imageChanges);
        image.setFilename("logo2.png");
        assertEquals(1, imageChanges.getChangeCount());

        MessageLogger log = MessageLogger.create();
        // The tristate check must pass on the example and log no messages at all.
        assertTrue(TristateConduitSystemValidator.create().validate(sys, sys.getFabricMode(), log));
        assertTrue(log.getMessages().isEmpty());
    }

    @Test
    void interruptNumberReachesTheReceiver() {
        Ensemble sys = Example.buildSystem();
        sys.getElements(InterruptConnection.class).get(0).setIrqNumber(5);
        sys.validate(MessageLogger.create());
        // After validation, interrupt 5 is expected to give interruptsUsed 1 << 5, which is 32.
        assertEquals(1L << 5, (long) module(sys, "cpu").getValue("interruptsUsed", long.class));
    }
}

/*
 * The rules and error paths that the jobs rest on: names, dangling and fanned connections,
 * address ranges, Avalon interface rules, value conversion, PTF text and message texts.
 */
package com.torrazo.sopcmodel.ensemble;

import static com.torrazo.sopcmodel.ensemble.JobsTest.module;
import static com.torrazo.sopcmodel.ensemble.JobsTest.problems;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.sopcmodel.avalon.AvalonConnectionBase;
import com.torrazo.sopcmodel.avalon.AvalonMessages;
import com.torrazo.sopcmodel.avalon.AvalonValidator;
import com.torrazo.sopcmodel.custominstruction.CustomInstruction;
import com.torrazo.sopcmodel.custominstruction.CustomInstructionConnection;
import com.torrazo.sopcmodel.example.Example;
import com.torrazo.sopcmodel.internal.conversions.Converter;
import com.torrazo.sopcmodel.tristateconduit.TristateConduitStrings;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.utilities.altNode.AltNodeException;
import com.torrazo.utilities.altNode.AltNodePTF;

import java.util.List;

import org.junit.jupiter.api.Test;

class RulesTest {

    /**
     * Runs the whole-system validation into a fresh logger and returns only the message enums it
     * reported, so each check tests membership rather than order or count.
     */
    static List<Enum<?>> validate(Ensemble sys) {
        MessageLogger log = MessageLogger.create();
        sys.validate(log);
        return problems(log);
    }

    /**
     * Finds the Avalon connection whose end is this module's own "s1" point, compared by identity.
     * It fails with the module name when no such connection exists, which keeps a missing example
     * module from looking like a passed check.
     */
    static AvalonConnectionBase avalonTo(Ensemble sys, String moduleName) {
        IConnectionPoint s1 = ElementUtils.getConnectionPoint(module(sys, moduleName), "s1");
        for (AvalonConnectionBase c : sys.getElements(AvalonConnectionBase.class)) {
            if (c.getEnd() == s1) {
                return c;
            }
        }
        throw new AssertionError(moduleName);
    }

    @Test
    void namesMustBeUniqueAndNoKeywords() {
        Ensemble sys = Example.buildSystem();
        // Each case rebuilds the example, so only one rule is broken at a time and an earlier
        // rename cannot trigger a later message.
        module(sys, "rom").setName("ram");
        assertTrue(validate(sys).contains(EnsembleMessages.DUPLICATE_MODULE_NAMES));

        sys = Example.buildSystem();
        module(sys, "uart").setName("wire");
        assertTrue(validate(sys).contains(EnsembleMessages.MODULE_NAME_IS_KEYWORD));

        sys = Example.buildSystem();
        // Renaming a connection point to "irq" is expected to clash with another point of the same
        // module.
        ElementUtils.getConnectionPoint(module(sys, "uart"), "external").setName("irq");
        assertTrue(validate(sys).contains(EnsembleMessages.DUPLICATE_CONNECTION_POINT_NAMES));
    }

    @Test
    void connectionsMustEndInTheSystemAndNotFanIntoSinglePoints() {
        Ensemble sys = Example.buildSystem();
        // Removing the module leaves the connections that ended in it pointing outside the system.
        // Only the end is expected to be reported, since their start modules remain.
        sys.removeElement(module(sys, "uart"));
        List<Enum<?>> found = validate(sys);
        assertTrue(found.contains(EnsembleMessages.CONNECTION_END_DANGLING), found.toString());
        assertFalse(found.contains(EnsembleMessages.CONNECTION_START_DANGLING), found.toString());

        sys = Example.buildSystem();
        CustomInstructionConnection ci = sys.getElements(CustomInstructionConnection.class).get(0);
        // Adds a second connection with the same start and end as the first custom instruction
        // connection. Two links into one single-connection point must be reported as fanning.
        Example.connect(sys, CustomInstructionConnection.class, ci.getStart(), ci.getEnd());
        assertTrue(validate(sys).contains(EnsembleMessages.ILLEGAL_FANNING));
    }

    @Test
    void addressRangesMustBeAlignedDistinctAndInside4GB() {
        Ensemble sys = Example.buildSystem();
        // A base of 0x800 is expected to be both misaligned for the rom's span and inside another
        // slave's range.
        avalonTo(sys, "rom").setBaseAddress(0x800);
        List<Enum<?>> found = validate(sys);
        assertTrue(found.contains(EnsembleMessages.ADDRESS_WRONG), found.toString());
        assertTrue(found.contains(EnsembleMessages.ADDRESS_OVERLAP), found.toString());

        // The same system is reused here: moving rom to 0x4000 must clear both address messages.
        avalonTo(sys, "rom").setBaseAddress(0x4000);
        found = validate(sys);
        assertFalse(found.contains(EnsembleMessages.ADDRESS_OVERLAP) || found.contains(EnsembleMessages.ADDRESS_WRONG), found.toString());

        // 0xFFFFF000 + 0x1000 = 0x100000000, the first address past 4 GB, so the range cannot fit
        // in 32-bit address space.
        avalonTo(sys, "rom").setBaseAddress(0xFFFFF000L + 0x1000L);
        assertTrue(validate(sys).contains(EnsembleMessages.ADDRESS_SURPASS));
    }

    @Test
    void avalonValidatorRules() {
        Ensemble sys = Example.buildSystem();
        Example.Memory spare = Example.module(sys, Example.Memory.class, "spare");
        // The spare memory gets clock, reset and a slave port but no master connection. The
        // validator must therefore return false and name it an orphan.
        Example.clockAndReset(spare);
        Example.slave(spare, 4, 32);
        MessageLogger log = MessageLogger.create();
        assertFalse(AvalonValidator.create().validate(sys, sys.getFabricMode(), log));
        assertTrue(problems(log).contains(AvalonMessages.ORPHAN_SLAVE));

        sys = Example.buildSystem();
        ElementUtils.getConnectionPoint(module(sys, "cpu"), "data_master").setValue("readLatency", 2);
        log = MessageLogger.create();
        // The boolean result is not checked here; only the reported message matters.
        AvalonValidator.create().validate(sys, sys.getFabricMode(), log);
        assertTrue(problems(log).contains(AvalonMessages.ILLEGAL_MASTER_READ_LATENCY_IN_SOPC));
    }

    @Test
    void converterRejectsIllegalValues() {
        Converter c = Converter.getBasicConverter();
        assertThrows(NumberFormatException.class, () -> c.convert("ten", String.class, Integer.class));
        // 0x1FFFFFFFF needs 33 bits, so it cannot fit in an int.
        assertThrows(NumberFormatException.class, () -> c.convert("0x1FFFFFFFF", String.class, Integer.class));
        // The value is an Integer while the declared source type is String, so the mismatch is
        // rejected as an argument error, not a number format error.
        assertThrows(IllegalArgumentException.class, () -> c.convert(5, String.class, Integer.class));
        assertFalse(c.canConvert(Thread.class, Integer.class));
        // An unsupported type pair yields null rather than an exception.
        assertNull(c.convert(Thread.currentThread(), Thread.class, Integer.class));
        // 0xFFFFFFFF has all 32 bits set, so it is read as the signed int -1 instead of
        // overflowing.
        assertEquals(-1, c.convert("0xFFFFFFFF", String.class, Integer.class));
    }

    @Test
    void badPtfTextIsRejected() {
        // The three texts fail in different ways: an unclosed brace, a section with no name and a
        // missing '=', and a closing brace with nothing open.
        assertThrows(AltNodeException.class, () -> AltNodePTF.ptfFromString("MODULE \"cpu\" { width = \"32\";"));
        assertThrows(AltNodeException.class, () -> AltNodePTF.ptfFromString("MODULE { width \"32\"; }"));
        assertThrows(AltNodeException.class, () -> AltNodePTF.ptfFromString("}"));
    }

    @Test
    void everyMessageHasItsText() {
        for (Class<? extends Enum<?>> kind : List.of(EnsembleMessages.class, AvalonMessages.class, TristateConduitStrings.class,
                Ensemble.EClockAdapter.class, CustomInstruction.ErrorMessages.class, CustomInstruction.ClockCycleType.class)) {
            for (Enum<?> e : kind.getEnumConstants()) {
                String text = e.toString();
                // Enum's default toString returns the constant's name, so this fails for any
                // constant without its own text. The failure names the kind and the constant.
                assertTrue(text != null && !text.equals(e.name()) && !text.isBlank(), kind.getSimpleName() + "." + e.name());
            }
        }
    }
}

/*
 * Gives each unlocked custom-instruction slave a base opcode without overlapping any other slave
 * on the same master. For every custom-instruction master, it splits the slaves into locked and
 * unlocked, sorts the unlocked ones by NPort in descending order, and places them one by one.
 * Locked slaves and each newly placed slave go into the taken list, so later placements avoid
 * them. A slave with NPort n occupies 2^n consecutive opcodes.
 */
package com.torrazo.sopcmodel.custominstruction;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.sopcmodel.ensemble.EnsembleWalker;
import com.torrazo.sopcmodel.ensemble.EnsembleWalker.ElementInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomInstructionAutoAssignment {

	/**
	 * Candidate start opcodes are tried from 0 up to, but not including, 256.
	 */
	static final int OPCODE_LOWER_BOUND = 0;
	static  final int OPCODE_UPPER_BOUND = 256;

	public static void doAutoAssign(IModule system) {
		final EnsembleWalker systemWalker = EnsembleWalker.create(system);
		// No walker for this module means there is nothing to assign.
		if (systemWalker == null) {
		    return;
        }
		final List<IConnectionPoint> ciMasters = getCIMasters(systemWalker);
		for (final IConnectionPoint ciMaster : ciMasters) {
			doAutoAssign(systemWalker, ciMaster);
		}
	}

	private static void doAutoAssign(EnsembleWalker systemWalker, IConnectionPoint ciMaster) {
		final List<ElementInfo> infos = systemWalker.getSlaveInfos(ciMaster);
		final List<ElementInfo> unlocked = new ArrayList<ElementInfo>();
		final List<ElementInfo> locked = new ArrayList<ElementInfo>();
		// Unlocked slaves come back sorted widest first, so wide ranges are placed before small
		// ones fill the aligned gaps.
		filterLockedSlaves(infos, unlocked, locked);
		final List<ElementInfo> taken = new ArrayList<ElementInfo>(locked);
		for (final ElementInfo slave : unlocked) {
			final int nPort = slave.getConnectedBy().getEnd().getValue("NPort", Integer.class);
			final int opcode = getNextValidOpcode(nPort, taken);
			try {
                // A failed write is ignored. The slave still joins taken, and later conflict
                // checks read whatever base its connection already holds.
                slave.getConnectedBy().setValue(CustomInstruction.BASE_ADDRESS, opcode);
            } catch (final Exception e) {
            }
			taken.add(slave);
		}
	}

	public static int getNextValidOpcode(int nPort, List<ElementInfo> taken) {
        // Example with nPort 2 and one taken range at 0..7: candidate 0..3 conflicts, so opcode
        // becomes 8, alignment leaves it at 8, and 8..11 is free and returned. If no start below
        // 256 fits, 0 is returned.
        for (int opcode = OPCODE_LOWER_BOUND; opcode < OPCODE_UPPER_BOUND;) {
            final int opcodeEnd = opcode + (1 << nPort) - 1;
            final int conflictEnd = getConflictingAddress(opcode, opcodeEnd, taken);
            if (conflictEnd == -1) {
                return opcode;
            } else {
                opcode = conflictEnd + 1;
            }
            // The conflict end plus one may fall mid-block, so it is rounded up to the next
            // multiple of 2^nPort.
            opcode = alignOpcode(nPort, opcode);
        }
		return OPCODE_LOWER_BOUND;
	}

    /**
     * Returns the last opcode of the first taken range that overlaps opcode..opcodeEnd, or -1 if
     * none does. The ranges count as disjoint only when the candidate ends before base or starts
     * after end. The base is read as a Long and narrowed to int.
     */
    private static int getConflictingAddress(int opcode, int opcodeEnd, List<ElementInfo> taken) {
        for (final ElementInfo range : taken) {
            final int base = range.getConnectedBy().getValue(CustomInstruction.BASE_ADDRESS, Long.class).intValue();
            final int nPort = range.getConnectedBy().getEnd().getValue("NPort", Integer.class);
            final int end = base + (1 << nPort) - 1;
            if (opcode < base && opcodeEnd < base || end < opcode);
            else {
                return end;
            }
        }
        return -1;
    }

	private static int alignOpcode(int nPort, int opcode) {
        // Example: with nPort 2, opcode 5 has no trailing zeros, so it becomes ((5 >> 2) + 1) << 2
        // = 8, since + binds tighter than <<. Opcode 0 reports 32 trailing zeros and stays 0.
        if (Integer.numberOfTrailingZeros(opcode) < nPort) {
		    opcode = (opcode >> nPort) + 1 << nPort;
		}
        return opcode;
    }

	private static void filterLockedSlaves(List<ElementInfo> infos, final List<ElementInfo> unlocked, List<ElementInfo> locked) {
		for (final ElementInfo info : infos) {
			final IConnectionPoint end = info.getConnectedBy().getEnd();
			boolean isLocked = false;
			try {
				// A missing or unreadable lock property leaves isLocked false, so the slave is
				// treated as unlocked.
				isLocked = end.getValue(CustomInstruction.OPCODE_EXTENSION_LOCKED, Boolean.class);
			}catch(final Exception e) {
			}
			if (isLocked) {
				locked.add(info);
			}else {
			    unlocked.add(info);
			}
		}
		// Sorted by NPort, largest first. An unreadable NPort counts as 0 and sorts last.
		Collections.sort(unlocked, new Comparator<ElementInfo>() {
			@Override
			public int compare(ElementInfo o1, ElementInfo o2) {
				Integer nPort2 = 0;
				try {
					nPort2 = o2.getConnectedBy().getEnd().getValue("NPort", Integer.class);
				} catch (final Exception ex) {
                }
				Integer nPort1 = 0;
				try {
					nPort1 = o1.getConnectedBy().getEnd().getValue("NPort", Integer.class);
				} catch (final Exception ex) {
                }
				return nPort2.compareTo(nPort1);
			}
		});
	}

	public static List<IConnectionPoint> getCIMasters(EnsembleWalker systemWalker) {
		final List<IConnectionPoint> result = new ArrayList<IConnectionPoint>();
		final List<ElementInfo> masters = systemWalker.getMasters(false);
		for (final ElementInfo master : masters) {
			// Only elements of the custom-instruction master point class are kept; other masters
			// are skipped.
			if (master.getElement() instanceof CustomInstructionMasterConnectionPoint) {
				result.add((IConnectionPoint) master.getElement());
			}
		}
		return result;

	}
}

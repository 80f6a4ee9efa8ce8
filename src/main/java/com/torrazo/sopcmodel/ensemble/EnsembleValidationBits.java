/*
 * Checks reset wiring and tristate conduit clocking in an Ensemble and reports problems through a
 * message logger. validateResetStuff chooses warnings or per-point errors from the fabric mode and
 * the global reset bus flag. It then always runs a reset-loop search that walks from each module's
 * reset sources along connections and associatedResetSinks lists. startDependsOnEnd is shared by
 * that walk, to decide where to continue, and by the loop test. validateTristateConduitSpecifics
 * is independent: for each tristate conduit connection it resolves both ends' associated clock
 * sinks and compares the sources driving them. Each entry point builds its own EnsembleGraph, so
 * no call order is required.
 */
package com.torrazo.sopcmodel.ensemble;

import static com.torrazo.sopcmodel.ensemble.EnsembleMessages.CANNOT_USE_OLD_TRISTATE_WITH_NEW_RESETS;
import static com.torrazo.sopcmodel.ensemble.EnsembleMessages.GLOBAL_RESET_IS_ON;
import static com.torrazo.sopcmodel.ensemble.EnsembleMessages.IGNORED_RESET_CONNECTIONS;
import static com.torrazo.sopcmodel.ensemble.EnsembleMessages.MUST_HAVE_ASSOCIATED_RESET;
import static com.torrazo.sopcmodel.ensemble.EnsembleMessages.ORPHAN_SINK;
import static com.torrazo.sopcmodel.ensemble.EnsembleMessages.RESET_LOOP;
import static com.torrazo.sopcmodel.ensemble.EnsembleMessages.SOPC_CANT_DO_RESET_CONNECTIONS;
import static com.torrazo.sopcmodel.ensemble.EnsembleMessages.SOPC_GETS_GLOBAL_BUS_ALWAYS;
import static com.torrazo.sopcmodel.ensemble.EnsembleMessages.TC_ASS_CLOCK_CP_INVALID;
import static com.torrazo.sopcmodel.ensemble.EnsembleMessages.TC_ASS_CLOCK_CP_IS_NOT_CLOCK;
import static com.torrazo.sopcmodel.ensemble.EnsembleMessages.TC_MUST_CONNECT_TO_SAME_CLOCKS;
import static com.torrazo.sopcmodel.util.ElementUtils.getAssociatedClockName;
import static com.torrazo.sopcmodel.util.ElementUtils.getConnectionPointFullName;
import static com.torrazo.sopcmodel.util.ElementUtils.getValueOrNull;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.sopcmodel.avalon.AvalonValidator;
import com.torrazo.sopcmodel.beanelement.MissingConnectionPoint;
import com.torrazo.sopcmodel.ensemble.Ensemble.EFabricMode;
import com.torrazo.sopcmodel.ensemble.Ensemble.FixAndForwardLogger;
import com.torrazo.sopcmodel.ensemble.EnsembleGraph.ConnectionNode;
import com.torrazo.sopcmodel.ensemble.EnsembleGraph.ConnectionPointNode;
import com.torrazo.sopcmodel.ensemble.EnsembleGraph.ModuleNode;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.utilities.AltString;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Holds only static helpers and no fields, so no state carries over between calls.
 */
public class EnsembleValidationBits {
    // Validate the following:
    //
    // 0. If the fabric mode is SOPC, warn when the global reset bus is off or when reset connections are present.
    // 1. If Qsys with the global reset bus, warn that reset connections are ignored; otherwise check the reset and avalon connection points.
    // 2. In either case look for reset loops.
    public static void validateResetStuff(Ensemble e, IMessageLogger logger) {
        // 0.
        Ensemble.EFabricMode fabricMode = e.getFabricMode();
        // Read once here; both the SOPC and QSYS branches act on this flag.
        boolean globalResetBus = e.getGlobalResetBus();

        // In SOPC mode only warnings are raised: one for the bus flag, and one or two more when
        // reset connections exist.
        if (EFabricMode.SOPC == fabricMode) {
            if (globalResetBus == false)
                MessageUtils.warningValidationF(logger, e, SOPC_GETS_GLOBAL_BUS_ALWAYS);

            // Count the number of conections and warn if so
            List<IConnection> connections = e.getConnections();
            // Counts connections whose type is exactly "reset"; calling equals on the literal
            // keeps a null type from throwing. With three such connections, the warnings below get
            // 3 as their argument.
            int numberOfResetConnections = 0;
            for (IConnection c : connections) {
                if ("reset".equals(c.getType()))
                    ++numberOfResetConnections;
            }

            if (numberOfResetConnections > 0) {
                MessageUtils.warningValidationF(logger, e, SOPC_CANT_DO_RESET_CONNECTIONS, numberOfResetConnections);
                // With reset connections present, a bus that is off gives the earlier bus warning
                // plus the count warning, and a bus that is on gives the count warning plus this
                // one.
                if (globalResetBus)
                    MessageUtils.warningValidationF(logger, e, GLOBAL_RESET_IS_ON, numberOfResetConnections);
            }
        }else if(EFabricMode.QSYS == fabricMode){
            // With the global bus on, reset connections draw only a warning, and the per-point
            // checks in the else branch are not run.
            if (globalResetBus) {
                // crank thru connections and find any reset connections
                EnsembleGraph g = EnsembleGraph.create(e);
                List<ConnectionNode> connections = g.getConnectionNodes();
                for (ConnectionNode c : connections) {
                    if ("reset".equals(c.getConnection().getType())) {
                        // Issue a warning that reset connections will be ignored

                        MessageUtils.warningValidationF(logger, g.getEnsemble(), IGNORED_RESET_CONNECTIONS);
                        // Stops at the first reset connection, so one warning is logged however
                        // many there are.
                        break;
                    }
                }
            } else {
                // crank thru connections and find any reset connections
                EnsembleGraph g = EnsembleGraph.create(e);

                // Visits every connection point node in the graph, including
                // MissingConnectionPoint entries; only the avalon check below skips those.
                List<ConnectionPointNode> connectionPoints = g.getConnectionPointNodes();

                // This section of code checks to be sure that:
                //
                // 1. All reset inputs are driven or exported
                // 2. All avalon slaves have an associated resets
                // 3. reset sources are consumed or exported
                // 4. new errors when tristate conduits are used in with reset connections
                //
                for (ConnectionPointNode node : connectionPoints) {
                    IConnectionPoint point = node.getConnectionPoint();
                    String pointType = point.getType();
                    String pointName = getConnectionPointFullName(point);
                    boolean isMissing = point instanceof MissingConnectionPoint;

                    // 4.
                    if ("avalon_tristate".equals(pointType)) {
                        // Logged against the graph's ensemble once per avalon_tristate point, so
                        // two such points give two identical errors.
                        MessageUtils.errorF(logger, g.getEnsemble(), EMessageID.ValidationRelated, CANNOT_USE_OLD_TRISTATE_WITH_NEW_RESETS);
                    }

                    if ("reset".equals(pointType)) {
                        List<ConnectionNode> connectionNodes = node.getConnectionNodes();
                        boolean isStart = point.isStart();
                        // A point counts as connected if any connection node touches it; the
                        // connected and exported flags feed both the orphan test and the source
                        // check after it.
                        boolean connected = connectionNodes.size() > 0;
                        boolean exported = AvalonValidator.isExported(point, e);

                        // 1.
                        if (!connected && !exported && !isStart) {
                            // Reached only for a reset point that is not a start, has no
                            // connection and is not exported; the error is attached to its module
                            // rather than to the point.
                            IModule me = point.getModule();
                            MessageUtils.errorF(logger, me, EMessageID.ValidationRelated, ORPHAN_SINK, pointName);

                        }
                        // 3.
                        AvalonValidator.validateConnectedAndExported(point, exported, connected, logger);
                    }
                    // 2.
                    else if ("avalon".equals(pointType) && (!isMissing)) {
                        // Unlike the orphan check, this error is attached to the point itself;
                        // MissingConnectionPoint entries are excluded by the branch condition.
                        String associatedReset = point.getValueString("associatedReset");
                        if (AltString.isBlank(associatedReset))
                            MessageUtils.errorF(logger, point, EMessageID.ValidationRelated, MUST_HAVE_ASSOCIATED_RESET, pointName);
                    }
                }
            }
        }

        // Runs after every branch, so a fabric mode that is neither SOPC nor QSYS gets only this
        // check.
        validateResetLoops(e, logger);
    }

    /**
     * Builds its own graph, then starts one depth-first walk from each reset source of each
     * module.
     */
    private static void validateResetLoops(Ensemble e, IMessageLogger logger) {
        // Look for loops in the associatedResetSinks

        EnsembleGraph g = EnsembleGraph.create(e);

        // For each module
        //      get all reset sources
        //      for each resetSource
        //          visit the resetSource
        //      for each associated reset Sink

        List<ModuleNode> moduleNodes = g.getModuleNodes();

        for (ModuleNode moduleN : moduleNodes) {
            List<IConnectionPoint> resetSources = getResetSources(moduleN);

            for (IConnectionPoint source : resetSources) {
                // A fresh visited list per source means each source is walked on its own and loops
                // are reported relative to it; a shared list would hide loops reachable only
                // through points already seen from an earlier source.
                List<IConnectionPoint> visitedSources = new ArrayList<IConnectionPoint>();
                traverseAndValidateLoops(source, source, visitedSources, g, logger);
            }
        }
    }

    // Tease out the associatedReset*
    private static void traverseAndValidateLoops(IConnectionPoint originalStart, IConnectionPoint start, List<IConnectionPoint> visitedSources, EnsembleGraph g,
            IMessageLogger logger) {
        // Once we get to something we already saw we're done
        if (visitedSources.contains(start))
            return; // loop ended

        // Marking before exploring stops the recursion on cycles, so depth is bounded by the
        // number of distinct reset sources.
        visitedSources.add(start);

        // Every start comes from getResetSources on a ModuleNode of g, so it has a node here.
        ConnectionPointNode startNode = g.getConnectionPointNode(start);

        // for each starting node get all the connections
        List<ConnectionNode> connections = startNode.getConnectionNodes();
        for (ConnectionNode conn : connections) {
            ConnectionPointNode endNode = conn.getEndNode();
            if (endNode == null)
                continue; // unterminated connection and we should warn somewhere else

            IConnectionPoint end = endNode.getConnectionPoint();

            // If (start) is somehow upstream of (end) via the associatedReset* then it's a loop
            boolean isResetLoop = isResetLoop(originalStart, end);
            if (isResetLoop) {
                String startName = getConnectionPointFullName(originalStart);
                String endName = getConnectionPointFullName(end);
                MessageUtils.warningF(logger, originalStart, EMessageID.ValidationRelated, RESET_LOOP, startName, endName);
            }

            // In either case look for loops by traversing upstream
            ModuleNode endM = endNode.getModuleNode();
            // Continues only from sources on the end's module whose associatedResetSinks name the
            // end point; a null module node yields no sources.
            List<IConnectionPoint> resetSources = getResetSources(endM);
            for (IConnectionPoint newStart : resetSources) {
                if (startDependsOnEnd(newStart, end)) traverseAndValidateLoops(originalStart, newStart, visitedSources, g, logger);
            }
        }
    }

    // Return the reset sources of this module
    private static List<IConnectionPoint> getResetSources(ModuleNode m) {
        List<IConnectionPoint> resets = new ArrayList<IConnectionPoint>();

        // The end node may have no module node; an empty list lets callers iterate without a
        // check.
        if (m == null)
            return resets; // no reset sources

        List<ConnectionPointNode> pointNs = m.getConnectionPointNodes();
        for (ConnectionPointNode pointN : pointNs) {
            IConnectionPoint maybeSource = pointN.getConnectionPoint();

            // check the type+direciton to determine whether this is a source
            String type = maybeSource.getType();
            // A reset source is a reset-typed point that is the start side of its connections.
            boolean resetSource = "reset".equals(type) && maybeSource.isStart();

            if (resetSource)
                resets.add(maybeSource);
        }

        return resets;
    }

    // check if the associatedReset/Sinks on start end up at end wrt end
    private static boolean isResetLoop(IConnectionPoint start, IConnectionPoint end) {
        // Modules are compared by reference; only a chain that returns to the starting module
        // counts as a loop.
        if (start.getModule() != end.getModule()) return false;

        return startDependsOnEnd(start, end);
    }
    
    //Does the start's associated reset sinks depends on the end
    public static boolean startDependsOnEnd(IConnectionPoint start, IConnectionPoint end){
        // Matches by the plain point name, not the full name, so callers must already have placed
        // start and end on the same module.
        String endName = end.getName();
        String[] deps = getValueOrNull(start, "associatedResetSinks", String[].class);
        // No associatedResetSinks value means the source depends on nothing.
        if (deps == null) return false;

        for (String dep : deps) {
            // Exact, case-sensitive match; the first hit returns.
            if (dep.equals(endName)) return true;
        }
        
        return false;
    }

    // Checks that both ends of each tristate conduit connection have valid
    // associated clock sinks and that those clocks are driven by the same
    // clock sources.
    public static void validateTristateConduitSpecifics(Ensemble ensemble, FixAndForwardLogger flogger) {
        // error case #2: conduits must connect to same clocks
        // error case #3: conduit clocks must be sinks

        EnsembleGraph g = EnsembleGraph.create(ensemble);
        // Each tristate_conduit connection is checked on its own, and errors are logged per
        // connection.
        for (IConnection c : ensemble.getConnections()) {
            // look for a tristate conduit connection
            if (!"tristate_conduit".equals(c.getType())) continue;

            IConnectionPoint aCP = c.getStart();
            IConnectionPoint bCP = c.getEnd();

            // Connections lacking an end, or whose ends lack a module, are skipped without a
            // message.
            if (aCP == null || bCP == null) continue;

            IModule aModule = aCP.getModule();
            IModule bModule = bCP.getModule();

            if (aModule == null || bModule == null) continue;

            // A blank name leaves that side's clock null, so the connection is later skipped
            // without a mismatch error.
            String aClockString = getAssociatedClockName(aCP);
            String bClockString = getAssociatedClockName(bCP);

            IConnectionPoint aClock = null;
            IConnectionPoint bClock = null;

            if (AltString.aintBlank(aClockString)) {
                // Takes the first point on the module whose name equals the associated clock name.
                for (IConnectionPoint cp : aModule.getConnectionPoints()) {
                    if(cp.getName().equals(aClockString)) {
                        aClock = cp;
                        break;
                    }
                }
                
                if(aClock == null) {
                    MessageUtils.errorF(flogger, aCP, EMessageID.ValidationRelated, TC_ASS_CLOCK_CP_INVALID, aModule.getName(), aCP.getName(), aClockString);
                }else if(!("clock".equals(aClock.getType())) || aClock.isStart()){
                    // Found but not a clock sink, because it is either not clock-typed or is a
                    // start. Nulling it skips the source comparison for this connection.
                    MessageUtils.errorF(flogger, aCP, EMessageID.ValidationRelated, TC_ASS_CLOCK_CP_IS_NOT_CLOCK, aModule.getName(), aCP.getName(), aClockString);
                    aClock = null;
                }
            }

            if (AltString.aintBlank(bClockString)) {
                for (IConnectionPoint cp : bModule.getConnectionPoints()) {
                    if(bClockString.equals(cp.getName())) {
                        bClock = cp;
                        break;
                    }
                }
                
                if (bClock == null){
                    MessageUtils.errorF(flogger, bCP, EMessageID.ValidationRelated, TC_ASS_CLOCK_CP_INVALID, bModule.getName(), bCP.getName(), bClockString);                    
                }else if(!("clock".equals(bClock.getType())) || bClock.isStart()){
                    MessageUtils.errorF(flogger, bCP, EMessageID.ValidationRelated, TC_ASS_CLOCK_CP_IS_NOT_CLOCK, bModule.getName(), bCP.getName(), bClockString);                    
                    bClock = null;
                }
            }        
            
            // now check for clocks the same clocks being connected
            // the more general case is that I have to have N clocks 
            // and 1 conduit AND it must be that those N clocks mach the other 
            // side otherwise its an error
            if(aClock == null || bClock == null) continue;
            // Reached only when both sides resolved to clock sinks.
            ConnectionPointNode aCPNode = g.getConnectionPointNode(aClock);
            ConnectionPointNode bCPNode = g.getConnectionPointNode(bClock);
            
            List<ConnectionNode> aClockConnections = aCPNode.getConnectionNodes();
            List<ConnectionNode> bClockConnections = bCPNode.getConnectionNodes();
            
            HashSet<ConnectionPointNode> aClockSources = new HashSet<ConnectionPointNode>();
            HashSet<ConnectionPointNode> bClockSources = new HashSet<ConnectionPointNode>();            
            
            boolean clockMismatch = false;
            // first iterate the A and find all the sources
            for(ConnectionNode cn : aClockConnections){
                // For a sink, the other node of each connection is the point driving it, so this
                // set holds A's clock sources.
                aClockSources.add(cn.getOtherNode(aCPNode));                
            }
            
            // now iterate the B looking for ones NOT in the A and simultaneously
            // building up the B set
            for(ConnectionNode cn : bClockConnections){
                ConnectionPointNode bNode = cn.getOtherNode(bCPNode);
                // The first B source missing from A's set is a mismatch; bClockSources is then
                // partial, which does not matter since the flag is already set.
                if(!aClockSources.contains(bNode)){
                    clockMismatch = true;
                    break;
                }else{
                    bClockSources.add(cn.getOtherNode(bCPNode));
                }
            }
            
            // finally if sizes don't match then just check
            // since we know that each b is in the a only do this
            // this only comes into play when a clock has the same
            // source
            if(aClockConnections.size() != bClockConnections.size() || bClockSources.size() != aClockSources.size()){
                clockMismatch = true;
            }
            
            if(clockMismatch){            
                // Logged once per mismatched conduit and attached to the B end, naming both
                // modules and both clock names.
                MessageUtils.errorF(flogger, bCP, EMessageID.ValidationRelated, TC_MUST_CONNECT_TO_SAME_CLOCKS, aModule.getName(), aClockString, bModule.getName(),
                        bClockString);
            }
        }
    }
}

/*
 * Runs system-level Avalon checks over the connection-point graph of a module system and reports
 * findings to a message logger. validate builds an EnsembleGraph of connection points and an
 * EnsembleWalker for clock-source lookups. It then runs the unconnected-point, tightly coupled and
 * fixed-latency checks, and the interface-settings checks only in SOPC fabric mode. Each check
 * walks every connection point node and inspects its connections. Only validateUnconnectedPoints
 * can return false, so the overall result is false only when dangling points are logged as errors
 * outside QSYS mode.
 */
package com.torrazo.sopcmodel.avalon;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem2;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.sopcmodel.ensemble.EnsembleGraph;
import com.torrazo.sopcmodel.ensemble.EnsembleMessages;
import com.torrazo.sopcmodel.ensemble.EnsembleWalker;
import com.torrazo.sopcmodel.extensions.ISystemValidator;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.MessageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AvalonValidator implements ISystemValidator
{
  
  /**
   * Filled lazily by create and then returned on every later call.
   */
  private static AvalonValidator singleton = null;
  
  private AvalonValidator()
  {
    // nothing to do
  }
  
  public static AvalonValidator create()
  {
    // Built on first use; later calls reuse the same object, which has no instance state.
    if( singleton == null)
    {
      singleton = new AvalonValidator();
    }
    
    return singleton;
  }
  
  
  /**
   * Validates unconnected and unexported points, connected and exported points,
   * tightly coupled points, fixed latency masters and, in SOPC mode, interface settings.
   */
  @Override
  public boolean validate(IModuleSystem2 moduleSystem, 
                          Ensemble.EFabricMode fabricMode,
                          IMessageLogger messageLogger)
  {
    EnsembleGraph g = EnsembleGraph.create(moduleSystem);
    // The unconnected-point result seeds the overall result, and the later checks all return true,
    // so &= leaves it unchanged.
    boolean result = validateUnconnectedPoints(g, moduleSystem, fabricMode, messageLogger);
    
    EnsembleWalker w = EnsembleWalker.createFromModuleSystem(moduleSystem);
    // The walker is set not to include subsystems before any clock-source lookup uses it.
    w.setIncludeSubsystems(false);
    
    result &= validateTightlyCoupledPoints(g, w, moduleSystem, messageLogger);
    result &= validateFixedLatencyMasters(g, w, moduleSystem, messageLogger);

    // Interface-settings checks apply only in SOPC fabric mode.
    if( fabricMode == Ensemble.EFabricMode.SOPC)
    {
      result &= validateInterfaceSettings(g, messageLogger);
    }
    
    return result;
  }

  
  /**
   * Check for Avalon master nodes that have illegal non-zero read latencies.
   * Also check that address units are "symbols" for masters and "words" for slaves.
   */
  private boolean validateInterfaceSettings(EnsembleGraph g, IMessageLogger logger)
  {
    for (EnsembleGraph.ConnectionPointNode node : g.getConnectionPointNodes())
    {
      IConnectionPoint point = node.getConnectionPoint();
      boolean isMaster = point.isStart();
      // Non-Avalon points are skipped. Both masters and slaves are checked for address units, but
      // only masters for read latency.
      boolean isAvalon = "avalon".equals(point.getType());

      if (isAvalon)
      {
        // A read latency above 0 on a master is an error in SOPC mode; for example, 2 logs the
        // error with 2 as its argument.
        int readLatency = ElementUtils.getValueOrNull(point, "readLatency", int.class);
        if (isMaster && readLatency > 0)
        {
          MessageUtils.errorF(logger, point, EMessageID.ValidationRelated, AvalonMessages.ILLEGAL_MASTER_READ_LATENCY_IN_SOPC, 
                                      readLatency);
        }

        EAddrBurstUnits addrUnits = ElementUtils.getValueOrNull(point, "addressUnits", EAddrBurstUnits.class);
        // Masters must use SYMBOLS and slaves WORDS; an unset value differs from both, so it is
        // reported too. The same message ID serves masters and slaves.
        EAddrBurstUnits supported = (isMaster) ? EAddrBurstUnits.SYMBOLS : EAddrBurstUnits.WORDS;
        
        if (addrUnits != supported)
        {
          MessageUtils.errorF(logger, point, EMessageID.ValidationRelated, AvalonMessages.ILLEGAL_MASTER_ADDRESS_UNITS_IN_SOPC,
                                      supported, addrUnits);
        }          
      }
    }
    
    return true;
  }

  /**
   * For all fixed latency Avalon masters, require the master's clock source
   * to be the same as the clock source of each of its slaves.
   * 
   * For the Avalon masters without waitrequest whose slave has more than
   * one master, we give a warning.
   */
  private boolean validateFixedLatencyMasters(EnsembleGraph g, EnsembleWalker walker, IModuleSystem2 moduleSystem, IMessageLogger logger)
  {
    for (EnsembleGraph.ConnectionPointNode node : g.getConnectionPointNodes())
    {
      IConnectionPoint master = node.getConnectionPoint();
      boolean isMaster = master.isStart();
      boolean isAvalon = "avalon".equals(master.getType());
      
      if (isMaster && isAvalon)
      {
        // Each connection node of a master leads to one slave end node.
        List<EnsembleGraph.ConnectionNode> connections = node.getConnectionNodes();        
        
        for(EnsembleGraph.ConnectionNode connection : connections)
        {
          EnsembleGraph.ConnectionPointNode slaveNode = connection.getEndNode();

          // The end node might be null
          if (slaveNode == null)
          {
            continue;
          }
          
          IConnectionPoint slave = slaveNode.getConnectionPoint();
          
          // Runs for every Avalon master connection, while the clock-domain check below runs only
          // for fixed-latency masters.
          validateMasterWithoutWaitrequest(master, slave, slaveNode, logger);

          boolean fixedLatencyMaster = AvalonConnectionPoint.isFixedLatency(master);
          
          if (fixedLatencyMaster)
          {
            validateSameClockDomain(master, slave, walker, logger);
          }
        }
      }
    }
    
    return true;
  }

  /**
   * Check if the slave of master without waitrequest has more than one master.
   */
  private void validateMasterWithoutWaitrequest(IConnectionPoint master, IConnectionPoint slave, 
                                               EnsembleGraph.ConnectionPointNode slaveNode, 
                                               IMessageLogger logger)
  {
    // Fan-in is the number of connections on the slave node. A slave shared by two masters has
    // size 2 and triggers the warning if this master lacks waitrequest; the warning is logged
    // against the slave and names the master.
    boolean slaveHasFanIn = slaveNode.getConnectionNodes().size() > 1;
    boolean masterHasWaitrequest = hasWaitrequest(master);
    
    if (slaveHasFanIn && !masterHasWaitrequest)
    {
      String masterName = ElementUtils.getConnectionPointFullName(master);
      MessageUtils.warningF(logger, slave, EMessageID.ValidationRelated, 
                               AvalonMessages.MASTER_WITHOUT_WAITREQUEST_MUST_BE_ONLY_MASTER, 
                               masterName);
    }
  }

  private boolean hasWaitrequest(IConnectionPoint av)
  {
    // Looks the port up by its role, not by its name, so any port with the waitrequest role
    // counts.
    return (ElementUtils.getPortByRole(av, "waitrequest") != null);
  }

  /**
   * Check for unconnected and unexported (dangling) Avalon and Avalon tristate points in fabric.
   * These are warnings in QSYS mode and errors otherwise.
   */
  private boolean validateUnconnectedPoints(EnsembleGraph g, IModuleSystem2 moduleSystem,
                                            Ensemble.EFabricMode fabricMode,
                                            IMessageLogger messageLogger) 
  { 
    boolean result = true;

    // Only plain Avalon and Avalon tristate points are checked for dangling status.
    List<String> types = new ArrayList<String>();
    types.add("avalon");
    types.add("avalon_tristate");
    
    List<EnsembleGraph.ConnectionPointNode> nodes = g.getConnectionPointNodes();

    for (EnsembleGraph.ConnectionPointNode node : nodes)
    {
      IConnectionPoint point = node.getConnectionPoint();
      String pointType = point.getType();

      if (types.contains(pointType))
      {
        List<EnsembleGraph.ConnectionNode> connectionNodes = node.getConnectionNodes();
        boolean exported = isExported(point, moduleSystem);
        // A point counts as connected when its node has at least one connection.
        boolean connected = (connectionNodes.size() > 0);

        if (!connected && !exported)
        {
          boolean isStart = point.isStart();
          Enum<?> message;

          // Four messages cover the tristate or plain type crossed with master (start) or slave.
          if ("avalon_tristate".equals(pointType))
          {
            message = isStart ? AvalonMessages.ORPHAN_TRISTATE_MASTER : AvalonMessages.ORPHAN_TRISTATE_SLAVE;
          }
          else
          {
            message = isStart ? AvalonMessages.ORPHAN_MASTER : AvalonMessages.ORPHAN_SLAVE;
          }
          
          IModule me = point.getModule();
          String pointName = ElementUtils.getConnectionPointFullName(point);

          // QSYS mode only warns and keeps the result true; any other mode logs an error against
          // the owning module and makes the method return false.
          if (fabricMode == Ensemble.EFabricMode.QSYS)
          {
            MessageUtils.warningF(messageLogger, me, EMessageID.ValidationRelated, message, pointName);
          }
          else
          {
            MessageUtils.errorF(messageLogger, me, EMessageID.ValidationRelated, message, pointName);
            result = false;
          }
        }

        // Runs for every Avalon or tristate point, connected or not, after the dangling check.
        validateConnectedAndExported(point, connected, exported, messageLogger);
      }
    }

    return result;
  }

  /**
   * Perform tightly coupled validation 
   */
  private boolean validateTightlyCoupledPoints(EnsembleGraph g, EnsembleWalker walker, IModuleSystem2 moduleSystem, IMessageLogger logger)
  {
    for (EnsembleGraph.ConnectionPointNode node : g.getConnectionPointNodes())
    {
      IConnectionPoint master = node.getConnectionPoint();
      boolean isMaster = master.isStart();
      // Only tightly coupled masters are checked; their connections are expected to be one-to-one
      // and to share a clock.
      boolean tightlyCoupled = AvalonConnectionPoint.isTightlyCoupled(master);
      
      if (isMaster && tightlyCoupled)
      {
        List<EnsembleGraph.ConnectionNode> connections = node.getConnectionNodes(); 
        // More than one connection on a tightly coupled master counts as fan-out and gets a
        // warning, but each slave is still checked.
        boolean masterHasFanOut = (connections.size() > 1);
        
        if (masterHasFanOut)
        {
          MessageUtils.warningF(logger, master, EMessageID.ValidationRelated, AvalonMessages.TCM_MASTER_ILLEGAL_FANOUT);
        }

        for(EnsembleGraph.ConnectionNode connection : connections)
        {
          EnsembleGraph.ConnectionPointNode slaveNode = connection.getEndNode();

          // The end node might be null
          if (slaveNode == null)
          {
            continue;
          }

          IConnectionPoint slave = slaveNode.getConnectionPoint();
          boolean slaveHasFanIn = (slaveNode.getConnectionNodes().size() > 1);
          
          if (slaveHasFanIn)
          {
            MessageUtils.warningF(logger, slave, EMessageID.ValidationRelated, AvalonMessages.TCM_SLAVE_ILLEGAL_FANIN);
          }
          
          // Clock domains are compared for every slave of a tightly coupled master, even when
          // fan-out or fan-in was reported.
          validateSameClockDomain(master, slave, walker, logger);
        }
      }
    }
    
    return true;
  }

  /**
   * Check if the master and slave have the same clock source.
   */
  private void validateSameClockDomain(IConnectionPoint master, IConnectionPoint slave, EnsembleWalker walker, IMessageLogger logger)
  {
    IConnectionPoint slaveSrc = walker.getClockSource(slave);
    IConnectionPoint masterSrc = walker.getClockSource(master);
          
    // Compares the clock source objects by reference; if both lookups yield null, they compare
    // equal and nothing is logged.
    if (slaveSrc != masterSrc)
    {
      String slaveName = ElementUtils.getConnectionPointFullName(slave); 
      String masterName = ElementUtils.getConnectionPointFullName(master);
      
      // Logged against the master, with the master's full name and then the slave's as arguments.
      MessageUtils.warningF(logger, master, EMessageID.ValidationRelated, AvalonMessages.MUST_HAVE_SAME_CLOCK_DOMAIN,
                                 masterName, slaveName);
    }
  }
  
  public static boolean isExported(IConnectionPoint point, IModuleSystem2 moduleSystem)
  {
    // A point counts as exported when the system's border map has an entry for it; with no border
    // map, nothing is exported.
    Map<IConnectionPoint, IConnectionPoint> borderMap = moduleSystem.getBorderConnectionPointMap();
    
    if (borderMap == null)
    {
      return false;
    }
    
    IConnectionPoint border = borderMap.get(point);
    
    return (border != null);
  }
  
  /**
   * Only a point that is both connected and exported gets a warning, logged against its owning
   * module; other combinations log nothing here.
   */
  public static void validateConnectedAndExported(IConnectionPoint point, boolean isConnected, boolean isExported, IMessageLogger logger)
  {
    String pointName = ElementUtils.getConnectionPointFullName(point);
    IModule owningModule = point.getModule();
    
    // There is a warning against connected AND exported point
    if (isConnected && isExported)
    {
      MessageUtils.warningF(logger, owningModule, EMessageID.ValidationRelated, EnsembleMessages.CANNOT_CONNECT_AND_EXPORT, pointName);
    }
  }
}

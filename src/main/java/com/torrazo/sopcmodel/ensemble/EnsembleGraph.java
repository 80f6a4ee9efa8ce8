/*
 * Builds a lookup graph over a module system, or over a loose set of elements, in which
 * ModuleNode, ConnectionPointNode and ConnectionNode objects link to each other and register
 * themselves in the shared maps of one EnsembleGraph as they are constructed. The create factories
 * build an empty graph, set includeSubsystems, then add module nodes before connection nodes, so
 * that connection endpoints resolve to nodes that already exist. When includeSubsystems is on, a
 * module with a non-opaque IModuleSystem2 extension is expanded recursively, and its border points
 * are paired with the matching points inside it. Queries then read the maps. Nothing is updated
 * after construction.
 */
package com.torrazo.sopcmodel.ensemble;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem2;
import com.torrazo.sopcmodel.extensions.IOpaqueAddressMap;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.utilities.altNode.AltNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The class that provides optimizations for looking up information inside an
 * {@link IModuleSystem}, by constructing a semi-immutable view of connectivity
 * between modules. After construction, the {@link EnsembleGraph} can become
 * out-of-date with the system it reflects.
 * <p>
 * Basically, {@link IConnection}s and {@link IModule}s are represented by
 * nodes, which link to each other. This representation thus enables queries
 * such as:
 * 
 * <pre>
 * <i>
 * For this connection point, what connections are connected, and through them,
 * what modules are those modules connected to?
 * </i>
 * </pre>
 * 
 * To get a connection point node, specify the connection point and get its
 * associated {@link ConnectionPointNode}, with which you can get the associated
 * {@link ConnectionNode}s, which link to the other {@link ConnectionPointNode}
 * s. Usually these will be connection points on other {@link IModule}s, and
 * from those, you can find the containing {@link ModuleNode}s.
 * <p>
 * When in doubt on what an {@link EnsembleGraph} contains, inspect the
 * {@code __dump} property, which prints the modules and their connection
 * points in a somewhat tree-like structure.
 */
public final class EnsembleGraph
{
    // ****************************************************************
    // ****************************************************************
    /**
     * A node in the graph representing an {@link IModule}.
     */
    public static class ModuleNode
    {
        // ****************************************************************
        private IModule module;
        /**
         * Back reference to the graph. The constructor registers this node, and everything created
         * beneath it, in that graph's maps.
         */
        private EnsembleGraph ensembleGraph;
        /**
         * The module node whose subsystem contains this module. It is null for modules added at
         * top level, including those created by addModuleForConnectionPoint for a connection
         * endpoint.
         */
        private ModuleNode owner;
        /**
         * It starts false and is set to true by ConnectionPointNode when one of this module's
         * points has a "bridgesToMaster" value.
         */
        protected boolean bridge;
        protected List<ConnectionPointNode> connectionPointNodes;
        /**
         * Both interior lists stay null, not empty, unless includeSubsystems is on and the module
         * has a non-opaque IModuleSystem2 extension.
         */
        protected List<ModuleNode> interiorModuleNodes;
        protected List<ConnectionNode> interiorConnectionNodes;
        /**
         * Construction order matters: register the module, create its points, then, if enabled,
         * build the interior nodes and pair the border points.
         */
        protected ModuleNode (final IModule module, 
                              final EnsembleGraph ensembleGraph, 
                              final ModuleNode owner)
        {
            this.module = module;
            this.ensembleGraph = ensembleGraph;
            this.owner = owner;
            // The list must exist before any ConnectionPointNode is created, because each point
            // node appends itself to it.
            this.connectionPointNodes = new ArrayList<ConnectionPointNode> ();
            this.bridge = false;
            this.interiorModuleNodes = null;
            this.interiorConnectionNodes = null;
            // *** add to graph ***
            this.ensembleGraph.moduleToNode.put (module, this);
            // The module is put in moduleToNode before its points and interior are built, so
            // lookups made during that work already find this node.
            List<IConnectionPoint> connectionPoints = this.module.getConnectionPoints ();
            for (IConnectionPoint p : connectionPoints)
                {
                    // The new node is not kept here, because the ConnectionPointNode constructor
                    // adds itself to connectionPointNodes and to the graph's maps.
                    new ConnectionPointNode (p, ensembleGraph, this);
                }
            // The flag is read at construction time, so it must be set on the graph before any
            // node is created.
            if (this.ensembleGraph.includeSubsystems)
                {
                    IModuleSystem2 ms2 = module.getExtension (IModuleSystem2.class);
                    IOpaqueAddressMap opaque = module.getExtension (IOpaqueAddressMap.class);
                    // An opaque address map makes the module count as a leaf: its interior is not
                    // expanded even when subsystems are included.
                    if (opaque != null && opaque.isOpaque ())
                        ms2 = null;
                    if (ms2 != null)
                        {
                            Collection<IModule> modules = ms2.getModules ();
                            Collection<IConnection> connections = ms2.getConnections ();
                            // Interior modules come before interior connections so that connection
                            // endpoints find nodes owned by this module. Otherwise
                            // addModuleForConnectionPoint would create them as top-level nodes
                            // with a null owner.
                            List<ModuleNode> moduleNodes = addModules (this.ensembleGraph, modules, this);
                            List<ConnectionNode> connectionNodes = addConnections (this.ensembleGraph, connections, this);
                            interiorModuleNodes = moduleNodes;
                            interiorConnectionNodes = connectionNodes;
                            // The map's key is the point inside the subsystem and its value is the
                            // point on this module. Linking runs last because both sides must
                            // already have nodes, the exterior ones from the loop above and the
                            // interior ones from addModules.
                            Map<IConnectionPoint, IConnectionPoint> borderMap = ms2.getBorderConnectionPointMap ();
                            // link the interior and exterior nodes of each border connection point
                            for (Map.Entry<IConnectionPoint, IConnectionPoint> e : borderMap.entrySet ())
                                {
                                    IConnectionPoint interiorPoint = e.getKey ();
                                    IConnectionPoint exteriorPoint = e.getValue ();
                                    ConnectionPointNode interiorNode = this.ensembleGraph.getConnectionPointNode (interiorPoint);
                                    ConnectionPointNode exteriorNode = this.ensembleGraph.getConnectionPointNode (exteriorPoint);
                                    // Either lookup can return null, so a link may be set on one
                                    // side only.
                                    if (exteriorNode != null)
                                        exteriorNode.interiorNode = interiorNode;
                                    if (interiorNode != null)
                                        interiorNode.exteriorNode = exteriorNode;
                                }
                        }
                }
        }
        // ****************************************************************
        public List<ConnectionPointNode> getConnectionPointNodes ()
        {
            return connectionPointNodes;
        }
        
        // ****************************************************************
        public EnsembleGraph getEnsembleGraph ()
        {
            return ensembleGraph;
        }
        // ****************************************************************
        public IModule getModule ()
        {
            return module;
        }
        // ****************************************************************
        public boolean isBridge ()
        {
            return bridge;
        }
        /**
         * The interior getters return null when the module was not expanded. The owner getter
         * returns null for top-level modules.
         */
        public List<ModuleNode> getInteriorModuleNodes () {return interiorModuleNodes;}
        public List<ConnectionNode> getInteriorConnectionNodes () {return interiorConnectionNodes;}
        public ModuleNode getOwnerModuleNode () {return owner;}
    }
    // ****************************************************************
    // ****************************************************************
    /**
     * A node in the graph representing an {@link IConnectionPoint}.
     */
    public static class ConnectionPointNode
    {
        // ****************************************************************
        private IConnectionPoint connectionPoint;
        /**
         * Package-private, unlike the other fields, so the enclosing class can reach it directly.
         */
        EnsembleGraph ensembleGraph;
        private ModuleNode moduleNode;
        protected List<ConnectionNode> connectionNodes;
        /**
         * Neither link is set here. The owning ModuleNode's constructor fills interiorNode on its
         * own border points and exteriorNode on the matching points inside its subsystem.
         */
        protected ConnectionPointNode interiorNode;
        protected ConnectionPointNode exteriorNode;

        /**
         * moduleNode must be non-null, because the constructor appends this node to
         * moduleNode.connectionPointNodes.
         */
        protected ConnectionPointNode (final IConnectionPoint connectionPoint,
                                       final EnsembleGraph ensembleGraph, 
                                       final ModuleNode moduleNode)
        {
            this.connectionPoint = connectionPoint;
            this.ensembleGraph = ensembleGraph;
            this.moduleNode = moduleNode;
            this.connectionNodes = new ArrayList<ConnectionNode> ();
            this.interiorNode = null;
            this.exteriorNode = null;
            // *** add to graph ***
            this.moduleNode.connectionPointNodes.add (this);
            this.ensembleGraph.connectionPointToNode.put (connectionPoint, this);
            // Start points are collected into masters whether or not they are bridge ends.
            // getMasters filters them later.
            if (this.connectionPoint.isStart ())
                this.ensembleGraph.masters.add (this.connectionPoint);
            // The pair is stored in both directions, so getOtherBridgeEnd works from either end,
            // and the owning module is marked as a bridge.
            IConnectionPoint otherEnd = ElementUtils.getValueOrNull (this.connectionPoint, "bridgesToMaster", IConnectionPoint.class);
            if (otherEnd != null)
                {
                    this.ensembleGraph.otherBridgeEnd.put (this.connectionPoint, otherEnd);
                    this.ensembleGraph.otherBridgeEnd.put (otherEnd, this.connectionPoint);
                    moduleNode.bridge = true;
                }
        }
        
        // ****************************************************************
        /**
         * @return the list of {@link ConnectionNode}s referencing the
         * 			{@link #getConnectionPoint()} that this
         *         	{@link ConnectionPointNode} represents.
         */
        public List<ConnectionNode> getConnectionNodes ()
        {
            return connectionNodes;
        }

        // ****************************************************************
        public IConnectionPoint getConnectionPoint ()
        {
            return connectionPoint;
        }
        // ****************************************************************
        /**
         * @return the {@link ModuleNode} that contains the
         *         {@link #getConnectionPoint()} that this
         *         {@link ConnectionPointNode} represents.
         */
        public ModuleNode getModuleNode ()
        {
            return moduleNode;
        }
        // ****************************************************************
        public ConnectionPointNode getInteriorConnectionPointNode () {return interiorNode;}
        public ConnectionPointNode getExteriorConnectionPointNode () {return exteriorNode;}
        // ****************************************************************
        @Override
        public String toString ()
        {
            // The name is built by prefixing each owner's name in turn. For example, point "s0" on
            // module "cpu" inside module "sub" gives "s0", then "cpu.s0", then "sub.cpu.s0", and
            // stops at the null owner.
            String result = getConnectionPoint ().getName ();
            ModuleNode mn = getModuleNode ();
            while (mn != null)
                {
                    result = mn.getModule ().getName () + "." + result;
                    mn = mn.getOwnerModuleNode ();
                }
            return result;
        }
    }
    // ****************************************************************
    // ****************************************************************
    /**
     * A node in the graph representing an {@link IConnection}. Note that bridge
     * connections (between connection points on interior and exterior module
     * system borders) are considered to be implicit.
     * <p>
     * 
     * e.g.,
     * 
     * <pre>
     *  interior(conn-out-foo) => exterior(conn-out-foo)
     * </pre>
     * 
     * is not treated as a {@link ConnectionNode}.
     */
    public static class ConnectionNode
    {
        // ****************************************************************
        private IConnection connection;
        /**
         * Either end node can be null when the connection's endpoint, or that endpoint's module,
         * is null.
         */
        private ConnectionPointNode startNode;
        private ConnectionPointNode endNode;
        private EnsembleGraph ensembleGraph;
        private ModuleNode owner;
        protected ConnectionNode (final IConnection connection,
                         final EnsembleGraph ensembleGraph,
                         final ModuleNode owner)
        {
            this.connection = connection;
            this.ensembleGraph = ensembleGraph;
            this.owner = owner;
            // *** translate endpoints to connection nodes ***
            IConnectionPoint start = this.connection.getStart ();
            IConnectionPoint end = this.connection.getEnd ();
            // make sure the modules owning both ends are in the graph
            ensembleGraph.addModuleForConnectionPoint (start);
            ensembleGraph.addModuleForConnectionPoint (end);
            // The lookup must follow the two calls above. It yields null if the point is null, if
            // its module is null, or if the point is not one of its module's connection points.
            startNode = this.ensembleGraph.connectionPointToNode.get (start);
            endNode = this.ensembleGraph.connectionPointToNode.get (end);
            // either end may have no node in the graph
            if (startNode != null)
                startNode.connectionNodes.add (this);
            if (endNode != null)
                endNode.connectionNodes.add (this);
            // *** add to graph ***
            this.ensembleGraph.connectionToNode.put (connection, this);
        }
        // ****************************************************************
        public IConnection getConnection ()
        {
            return connection;
        }
        // ****************************************************************
        public ConnectionPointNode getEndNode ()
        {
            return endNode;
        }
        // ****************************************************************
        public ConnectionPointNode getStartNode ()
        {
            return startNode;
        }
        // ****************************************************************
        public ConnectionPointNode getOtherNode (ConnectionPointNode firstNode)
        {
            // Passing the start node returns the end node. Passing any other node, including one
            // that is not on this connection, returns the start node.
            if (startNode == firstNode)
                return endNode;
            else
                return startNode;
        }

        /**
         * Null for connections added at top level rather than from a subsystem.
         */
        public ModuleNode getOwnerModuleNode () {return owner;}
    }
    // ****************************************************************
    // ********** FIELDS **************************************************
    // ****************************************************************
    protected boolean includeSubsystems;
    /**
     * Null unless the graph was built by create(IModuleSystem, boolean) or the overload that calls
     * it.
     */
    private IModuleSystem ensemble;
    /**
     * LinkedHashMap keeps creation order, so getModuleNodes and __dump list modules in the order
     * they were added, at every nesting depth.
     */
    protected Map<IModule, ModuleNode> moduleToNode;
    Map<IConnectionPoint, ConnectionPointNode> connectionPointToNode;
    protected Map<IConnection, ConnectionNode> connectionToNode;
    /**
     * Symmetric: each bridge pair is entered under both of its points.
     */
    Map<IConnectionPoint, IConnectionPoint> otherBridgeEnd;
    /**
     * Holds every start point in creation order, bridge ends included.
     */
    protected List<IConnectionPoint> masters;

    // ****************************************************************
    public static EnsembleGraph create ()
    {
        // A bare graph with includeSubsystems left at false and ensemble null. The other factories
        // fill it.
        EnsembleGraph g = new EnsembleGraph ();
        g.moduleToNode = new LinkedHashMap<IModule, ModuleNode> ();
        g.connectionPointToNode = new LinkedHashMap<IConnectionPoint, ConnectionPointNode> ();
        g.connectionToNode = new LinkedHashMap<IConnection, ConnectionNode> ();
        g.otherBridgeEnd = new HashMap<IConnectionPoint, IConnectionPoint> ();
        g.masters = new ArrayList<IConnectionPoint> ();
        return g;
    }

    /**
     * call with default settings for
     * {@link #create(IModuleSystem, boolean)}
     */
    public static EnsembleGraph create (IModuleSystem ensemble)
    {
        // By default, subsystem contents are not collected.
        return create (ensemble, false);
    }

    // ****************************************************************
    /**
     * Guaranteed to return a graph at exit, containing references to
     * {@link IModuleSystem}'s elements, if any.
     * 
     * @param includeSubsystems
     *            If <code>false</code>, the contents of module systems are
     *            not collected. If <code>true</code>, collection will
     *            transitively include all module system details, which will
     *            be accessible from the return value.
     */
    public static EnsembleGraph create (IModuleSystem ensemble,
                                        boolean includeSubsystems)
    {
        // includeSubsystems is set before any node is added, because ModuleNode reads it during
        // construction.
        EnsembleGraph g = create ();
        g.includeSubsystems = includeSubsystems;
        g.ensemble = ensemble;
        Collection<IModule> modules = ensemble.getModules ();
        Collection<IConnection> connections = ensemble.getConnections ();
        // Top-level modules go in before top-level connections, with a null owner for both.
        addModules (g, modules, null);
        addConnections (g, connections, null);
        return g;
    }

    /**
     * Constructs an {@link EnsembleGraph} from a module.
     */
    public static EnsembleGraph createFromModule (IModule module)
    {
        EnsembleGraph g = create ();
        g.includeSubsystems = true;
        // The single root node is expanded because includeSubsystems is true, and ensemble stays
        // null.
        new ModuleNode (module, g, null);
        return g;
    }

    /**
     * Creates one node per connection, in the collection's order, and returns them. Each node
     * registers itself with g.
     */
    protected static List<ConnectionNode> addConnections (EnsembleGraph g, Collection<IConnection> connections, ModuleNode owner) {
        List<ConnectionNode> result = new ArrayList<ConnectionNode> ();
        for (IConnection c : connections)
            {
                ConnectionNode n = new ConnectionNode (c, g, owner);
                result.add (n);
            }
        return result;
    }

    /**
     * Creates one node per module, in order, and returns them. Each constructor registers the node
     * and, if enabled, builds its subtree.
     */
    protected static List<ModuleNode> addModules (EnsembleGraph g, Collection<IModule> modules, ModuleNode owner) {
        List<ModuleNode> result = new ArrayList<ModuleNode> ();
        for (IModule m : modules)
            {
                ModuleNode n = new ModuleNode (m, g, owner);
                result.add (n);
            }
        return result;
    }

    /**
     * Creates an {@link EnsembleGraph} for a collection of
     * {@link IModuleSystem} elements, and creates connection point to module
     * references. The return value is guaranteed to be non-null, although it
     * isn't very useful if no elements are supplied.
     */
    public static EnsembleGraph create (Collection<IElement> elements)
    {
        // Unlike create(IModuleSystem), this default includes subsystems.
        return create (elements, true);
    }

    public static EnsembleGraph create (Collection<IElement> elements, boolean includeSubsystems)
    {
        EnsembleGraph g = create ();
        g.includeSubsystems = includeSubsystems;
        // 1st pass: add ModuleNodes for specified modules
        for (IElement e : elements)
            if (e instanceof IModule)
                {
                    // The first pass gives listed modules their own top-level nodes before any
                    // connection can create them. Elements that are neither modules nor
                    // connections are skipped.
                    new ModuleNode ((IModule) e, g, null);
                }
        // 2nd pass: add ConnectionNode's to graph
        for (IElement e : elements)
            if (e instanceof IConnection)
                {
                    // A connection whose endpoint module is not in elements causes that module to
                    // be added by addModuleForConnectionPoint.
                    new ConnectionNode ((IConnection) e, g, null);
                }
        return g;
    }

    // ****************************************************************
    public IModuleSystem getEnsemble ()
    {
        return ensemble;
    }

    // ****************************************************************
    public List<ModuleNode> getModuleNodes ()
    {
        // Returns a new list each call, covering nested interior modules as well as top-level
        // ones.
        return new ArrayList<ModuleNode> (moduleToNode.values ());
    }

    // ****************************************************************
    public ModuleNode getModuleNode (IModule module)
    {
        return moduleToNode.get (module);
    }

    // ****************************************************************
    public List<ConnectionPointNode> getConnectionPointNodes ()
    {
        return new ArrayList<ConnectionPointNode> (connectionPointToNode.values ());
    }

    // ****************************************************************
    public ConnectionPointNode getConnectionPointNode (IConnectionPoint connectionPoint)
    {
        return connectionPointToNode.get (connectionPoint);
    }

    // ****************************************************************
    public List<ConnectionNode> getConnectionNodes ()
    {
        return new ArrayList<ConnectionNode> (connectionToNode.values ());
    }

    // ****************************************************************
    public ConnectionNode getConnectionNode (IConnection connection)
    {
        return connectionToNode.get (connection);
    }
    // ****************************************************************
    public static boolean isTransparentBridge (IConnectionPoint p)
    {
        // Reads the point's "transparentBridge" value through ElementUtils.
        return ElementUtils.getValueOrNull (p, "transparentBridge", boolean.class);
    }

    // ****************************************************************
    public IConnectionPoint getOtherBridgeEnd (IConnectionPoint p)
    {
        // Null when p is not one end of a "bridgesToMaster" pair.
        return otherBridgeEnd.get (p);
    }
    // ****************************************************************
    public IConnectionPoint getInterior (IConnectionPoint point)
    {
        // Null when the point has no node or no interior link. Links exist only for expanded,
        // non-opaque modules.
        IConnectionPoint result = null;
        ConnectionPointNode node = getConnectionPointNode (point);
        if (node != null)
            {
                ConnectionPointNode interiorNode = node.getInteriorConnectionPointNode ();
                if (interiorNode != null)
                    result = interiorNode.getConnectionPoint ();
            }
        return result;
    }
    
    // ****************************************************************
    public IConnectionPoint getExterior (IConnectionPoint point)
    {
        IConnectionPoint result = null;
        ConnectionPointNode node = getConnectionPointNode (point);
        if (node != null)
            {
                ConnectionPointNode exteriorNode = node.getExteriorConnectionPointNode ();
                if (exteriorNode != null)
                    result = exteriorNode.getConnectionPoint ();
            }
        return result;
    }
    // ****************************************************************
    /**
     * @param includeBridges
     *            if <code>true</code>, includes bridge connection points
     *            (which set {@link IConnectionPoint#isStart()} <code>true</code>
     *            ), otherwise, only includes those that are actually
     *            <em>mastering </em> master connection points.
     * @return list of connection points which are the start of some connection,
     *         and are either true masters, or a bridge.
     */
    public List<IConnectionPoint> getMasters (boolean includeBridges)
    {
        // With bridges included, this returns the graph's own masters list rather than a copy.
        if (includeBridges)
            return masters;
        List<IConnectionPoint> result = new ArrayList<IConnectionPoint> ();
        for (IConnectionPoint p : masters)
            {
                // Bridge ends are exactly the points with an otherBridgeEnd entry. For example, if
                // masters holds a and b and only b is in that map, the result is [a].
                IConnectionPoint otherEnd = otherBridgeEnd.get (p);
                // exclude bridge (if you're not a bridge, you're a true master)
                if (otherEnd == null)
                    result.add (p);
            }
        return result;
    }

    // ****************************************************************
    protected void addModuleForConnectionPoint (IConnectionPoint point)
    {
        // Does nothing if the point is null, if its module is null, or if that module already has
        // a node, so repeated endpoints do not create duplicates.
        if (point == null)
            return;
        IModule module = point.getModule ();
        if (module == null)
            return;
        ModuleNode moduleNode = getModuleNode (module);
        if (moduleNode != null) // already exists
            return;
        // The new module is top-level with a null owner, and the constructor registers it.
        new ModuleNode (module, this, null);
    }

    // ****************************************************************
    // ********** DEBUGGING ***********************************************
    // ****************************************************************
    /**
     * Inspect me at the debugger.
     */
    public Object __dump = new Object ()
    {
        // ****************************************************************
        @Override
        public String toString ()
        {
            // Walks moduleToNode in insertion order: one "module" section per module, with a
            // nested "point" section per connection point, and interior or exterior assignments
            // only where a link exists.
            EnsembleGraph eg = EnsembleGraph.this;
            AltNode a = new AltNode ("ensembleGraph");
            AltNode.Builder b = new AltNode.Builder ( a);
            Collection<ModuleNode> moduleNodes = eg.moduleToNode.values ();
            for (ModuleNode mn : moduleNodes)
                {
                    IModule mo = mn.getModule ();
                    b.beginSection ("module", mo.getName ());
                    for (ConnectionPointNode pn : mn.getConnectionPointNodes ())
                        {
                            IConnectionPoint po = pn.getConnectionPoint ();
                            b.beginSection ("point", po.getName ());
                            
                            ConnectionPointNode ipn = pn.getInteriorConnectionPointNode ();
                            ConnectionPointNode epn = pn.getExteriorConnectionPointNode ();
                            if (ipn != null)
                                b.addAssignment ("interior", ElementUtils.getConnectionPointFullName (ipn.getConnectionPoint ()));
                            if (epn != null)
                                b.addAssignment ("exterior", ElementUtils.getConnectionPointFullName (epn.getConnectionPoint ()));
                            b.endSection ();
                        }
                    b.endSection ();
                }
            return a.toString ();
        }
    };
}

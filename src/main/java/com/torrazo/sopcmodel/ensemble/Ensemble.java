/*
 * Holds a system of member elements (modules and connections) and decides which parts of it are
 * exported as the system's own connection points. addElement and removeElement keep four
 * structures in step: the ordered element list, the duplicate-check map, the per-member
 * enable/sort records and the per-element bonus data maps. One shared dispatcher listener is
 * attached to every member. Any member change marks the cached border dirty and is forwarded to
 * the element-change listeners. validateSelf clears the connection point cache and pushes project
 * info to members. It swaps stale connection point references to MissingConnectionPoint
 * placeholders and back, propagates against the system and runs the name, family, address, fan-out
 * and clock-domain checks. elaborate and getBorderConnectionPointMap rebuild the exports through
 * BorderPointBuilder only when the dirty flag is set.
 */
package com.torrazo.sopcmodel.ensemble;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IMutableConnectionPoint;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateHDL;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem;
import com.torrazo.entityinterfaces.moduleext.IModuleSystem2;
import com.torrazo.entityinterfaces.moduleext.ISetDeviceFamily;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.IExtensible;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.librarianinterfaces.IVersion;
import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;
import com.torrazo.sopcmodel.beanelement.BeanElementAnnotation;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.beanelement.BeanModule;
import com.torrazo.sopcmodel.beanelement.MissingConnectionPoint;
import com.torrazo.sopcmodel.extensions.ICatalogCard2;
import com.torrazo.sopcmodel.extensions.IElementVisibleInPtf;
import com.torrazo.sopcmodel.extensions.IParameterGroups2;
import com.torrazo.sopcmodel.internal.util.EnsembleGenerateHDL;
import com.torrazo.sopcmodel.internal.util.HdlKeywords;
import com.torrazo.sopcmodel.internal.util.Map2;
import com.torrazo.sopcmodel.internal.util.Misc;
import com.torrazo.sopcmodel.missing.MissingModule;
import com.torrazo.sopcmodel.ptf.IElementGeneratePTF;
import com.torrazo.sopcmodel.util.CatalogCard;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.IModuleGenerateFromIPTB;
import com.torrazo.sopcmodel.util.ISetQuartusProjectInfo;
import com.torrazo.sopcmodel.util.Message;
import com.torrazo.sopcmodel.util.MessageLogger;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.sopcmodel.util.ParameterDescriptor;
import com.torrazo.sopcmodel.util.ParameterGroups;
import com.torrazo.sopcmodel.util.Port;
import com.torrazo.sopcmodel.util.Version;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.StringResource;
import com.torrazo.utilities.Utilities;
import com.torrazo.utilities.altNode.AltNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A module that contains other elements. Many of its public methods are synchronized on the
 * instance, so the element list, bonus data and border state are changed under one lock. Instances
 * come from create(), which instantiates the class through its BeanElementClass.
 */
@BeanElementAnnotation.DisplayName("System")
@BeanElementAnnotation.Name("system")
public final class Ensemble extends BeanModule implements IExtensible, IModuleSystem2, IModule, ISetQuartusProjectInfo, ISetDeviceFamily {
    /**
     * Parameter names used as property names in fireChangeEvent and as lookup keys for
     * getParameterDescriptor. initParameterGrouping and setFabricMode fetch descriptors by these
     * strings, so renaming a property means changing the matching constant too.
     */
    public static final String PARAM_MAX_ADDITIONAL_LATENCY = "maxAdditionalLatency";
    public static final String PARAM_CLOCK_CROSSING_ADAPTER = "clockCrossingAdapter";
    public static final String PARAM_GLOBAL_RESET_BUS = "globalResetBus";
    public static final String PARAM_FABRIC_MODE = "fabricMode";
    public static final String PARAM_GENERATE_LEGACY_SIM = "generateLegacySim";
    public static final String PARAM_SOPC_BORDER_POINTS = "sopcBorderPoints";
    public static final String PARAM_DEVICE_FAMILY = "deviceFamily";
    public static final String PARAM_GENERATION_ID = "generationId";
    public static final String PARAM_HDL_LANGUAGE = "hdlLanguage";
    public static final String PARAM_PROJECT_NAME = "projectName";
    public static final String PARAM_BONUS_DATA = "bonusData";
    public static final String PARAM_SYSTEM_HASH = "systemHash";
    public static final String PARAM_TIME_STAMP = "timeStamp";

    /**
     * Event names for structural changes. Border events are fired with null old and new values, so
     * listeners can only learn that the exports changed and must re-read them. Element events
     * carry the added element as the new value, or the removed element as the old value.
     */
    public static final String CHANGE_EVT_BORDER_CONNECTION_POINTS = "borderConnectionPoints";
    public static final String CHANGE_EVT_ELEMENT = "element";
    /**
     * Title of the parameter group that initParameterGrouping creates for the five user-facing
     * system parameters.
     */
    static final String PARAMETERS_PANEL_NAME = "Parameters";
    static final String ADVANCED_PARAMETERS_PANEL_NAME = "Advanced Parameters";
    /**
     * Element class names that countResetSources compares against. Each member of either kind
     * counts as one reset source. Clock outputs of modules whose kind is clockSource are never
     * auto-exported by the emulated export rules.
     */
    static final String resetBridge = "altera_reset_bridge";
    static final String clockSource = "clock_source";
    public static final boolean strictQsysValidation = false;
    /**
     * Private copy made by setCatalogCardContents. While it is null, getCatalogCard returns null.
     */
    private CatalogCard catalogCard;

    /**
     * Keys inside each element's bonus data map. BONUS_MODULE_ENABLED is not kept in a member's
     * map: fixUpEnabled moves its value into AdditionalElementInfo.enabled and removes the key.
     * setEnabled also uses this key as the property name of the element change it fires.
     */
    private static final String BONUS_MODULE_ENABLED = "_enabled";
    public static final String BONUS_MODULE_INDEX = "_sortIndex";
    public static final String BONUS_CONNECTION_POINT_LOCKED_ADDRESS = "_lockedAddress";
    public static final String BONUS_TAGS = "_tags";
    public static final String BONUS_UNUSED_PARAMETERS = "_unusedParameters";
    /**
     * getClockDomainName reads this bonus datum, when present, instead of the default domain name
     * derived from the clock output's full name.
     */
    public static final String BONUS_CLOCK_DOMAIN_NAME = "_clockDomain";
    public static final String BONUS_CLOCK_DOMAIN_PIPELINED = "_clockDomainPipelined";

    /**
     * Members in insertion order. getElements and all the module and connection lists keep this
     * order.
     */
    private List<IElement> elements;
    /**
     * Maps each added element to itself. Its only use is the duplicate check in addElement: a
     * second add of the same element throws.
     */
    private Map<IElement, IElement> rawElements;
    /**
     * Per-element key/value maps. After setBonusData the keys can be MissingModule or
     * MissingConnectionPoint placeholders until patchUpBonusDataModuleKeys or the connection point
     * swaps replace them with real members.
     */
    private Map<IElement, Map<String, Object>> bonusData;
    /**
     * Copy-on-write list, so the dispatcher can iterate it while a listener adds or removes
     * listeners without disturbing the loop.
     */
    private List<PropertyChangeListener> elementChangeListeners;
    /**
     * Created on first use. The same instance is registered on every member, which lets
     * removeElement detach it with removeChangeListener.
     */
    private PropertyChangeListener elementChangeDispatcher;
    private IModuleGenerateHDL.HDLLanguage hdlLanguage = IModuleGenerateHDL.HDLLanguage.VERILOG;
    /**
     * Both values are written only by deriveSystemHash. The time stamp moves only when the hash
     * changes.
     */
    private long systemHash;
    private long timeStamp;
    /**
     * The family is pushed to each member that offers ISetDeviceFamily: when the family changes
     * and when an element is added.
     */
    private IDeviceFamily.EDeviceFamily deviceFamily = IDeviceFamily.EDeviceFamily.UNKNOWN;
    private int generationId = 0;
    private String device;
    private String quartusProjectName;
    private File quartusProjectDirectory;
    private File quartusRootDir;
    /**
     * uniqueIdentifier is fixed at init. buildIdentifier is replaced on each updateBuildIdentifier
     * call.
     */
    private String uniqueIdentifier;
    private String buildIdentifier;
    /**
     * Having an entry here is what marks an element as a member. isEnabled returns false without
     * one, and patchUpBonusDataModuleKeys uses presence to tell real modules from placeholders.
     */
    private Map<IElement, AdditionalElementInfo> additionalElementInfo;

    /**
     * Mutable per-member record. sortIndex starts at the Java default 0, so getSortIndex returns
     * -1 only for elements that are not members.
     */
    private static class AdditionalElementInfo {
        public boolean enabled;
        public int sortIndex;
    }

    @Override
    public synchronized void init() {
        elements = new ArrayList<IElement>();
        rawElements = new HashMap<IElement, IElement>();
        bonusData = new HashMap<IElement, Map<String, Object>>();
        elementChangeListeners = new CopyOnWriteArrayList<PropertyChangeListener>();
        additionalElementInfo = new HashMap<IElement, AdditionalElementInfo>();
        // Both identifiers come from makeUniqueIdentifier, whose time part strictly increases
        // within one JVM, so they differ even when made in the same millisecond.
        uniqueIdentifier = makeUniqueIdentifier();
        updateBuildIdentifier();
        catalogCard = null;
        // These fields are assigned directly rather than through their setters, so no change
        // events fire during init.
        fabricMode = EFabricMode.SOPC;
        globalResetBus = true;
        sopcBorderPoints = true;
        // Registers a ParameterGroups extension. getExtension passes IParameterGroups2 requests to
        // super.getExtension, which is the path by which this grouping is reached.
        initParameterGrouping();
    }

    private void initParameterGrouping() {
        ParameterGroups groups = new ParameterGroups();
        ParameterGroups.ParameterGroup group = groups.addOrGetGroup(PARAMETERS_PANEL_NAME);
        group.addParameter(getParameterDescriptor(PARAM_DEVICE_FAMILY));
        group.addParameter(getParameterDescriptor(PARAM_CLOCK_CROSSING_ADAPTER));
        group.addParameter(getParameterDescriptor(PARAM_MAX_ADDITIONAL_LATENCY));
        group.addParameter(getParameterDescriptor(PARAM_GLOBAL_RESET_BUS));
        group.addParameter(getParameterDescriptor(PARAM_SOPC_BORDER_POINTS));
        addExtension(groups, IParameterGroups2.class);
    }

    /**
     * Only hands the element class to the base class; all state is set up in init.
     */
    public Ensemble(BeanElementClass<?> ec) {
        super(ec);
    }

    public static Ensemble create() {
        return create(null);
    }

    /**
     * QSYS fabric with native port naming. The global reset bus stays at its init default of true.
     * setFabricMode also disables the hdlLanguage parameter descriptor, because the mode is no
     * longer SOPC.
     */
    public static Ensemble createQsys() {
        Ensemble result = Ensemble.create();
        result.setSopcBorderPoints(false);
        result.setFabricMode(EFabricMode.QSYS);
        return result;
    }

    /**
     * Builds the bean element class for Ensemble and instantiates it through that class.
     */
    public static Ensemble create(ILibrarian librarian) {
        BeanElementClass<Ensemble> bec = BeanElementClass.create(Ensemble.class);
        return bec.newInstance();
    }

    /**
     * Last millisecond value used by makeUniqueIdentifier, shared by every instance. It starts at
     * Long.MIN_VALUE so that the first call simply takes the current clock.
     */
    private static long prevUidMillis = Long.MIN_VALUE;

    /**
     * Byte length of a 48-bit hardware address. It is used both to decide when the multicast bit
     * test applies and as the size of the random fallback address.
     */
    private static final int ieeeMacAddrLen = 6;
    /**
     * Builds an identifier as hex digits of a hardware address followed by 16 hex digits of a
     * strictly increasing millisecond count. Example: 6 address bytes give 12 hex digits; millis
     * 1000 gives 00000000000003E8; the result is 28 characters long.
     */
    public static synchronized String makeUniqueIdentifier() {
        String result = "";
        byte[] addr = new byte[0];
        try {
            Enumeration<NetworkInterface> enIntf = NetworkInterface.getNetworkInterfaces();
            while (enIntf.hasMoreElements()) {
                NetworkInterface intf = enIntf.nextElement();
                // Loopback interfaces are skipped before their address is read.
                if (intf.isLoopback()) {
                    continue;
                }
                byte[] intfAddr = intf.getHardwareAddress();
                // Interfaces without a hardware address are skipped. For 6-byte addresses, a set
                // low bit in the first byte is the IEEE 802 group (multicast) marker, and those
                // are skipped too. Addresses of other lengths are accepted as they are.
                if (intfAddr == null) {
                    continue;
                } else if (intfAddr.length == ieeeMacAddrLen && (intfAddr[0] & 0x1) == 0x1) {
                    // Skip multicast addresses
                    continue;
                } else {
                    // The first qualifying interface in the enumeration order wins.
                    addr = intfAddr;
                    break;
                }
            }
        } catch (SocketException sock) {
            // The machine does not have a suitable network address.
        }

        // Fall back to a random address when no hardware address was found
        if (addr.length == 0) {
            // Used when no interface qualified or enumeration threw SocketException. Math.random()
            // is in [0,1), so floor(256*r) is 0..255; the byte cast turns 128..255 into negative
            // bytes.
            addr = new byte[ieeeMacAddrLen];
            for (int i = 0; i < addr.length; i++) {
                addr[i] = (byte) Math.floor(256D * Math.random());
            }
        }

        for (int i = 0; i < addr.length; i++) {
            // Formatter prints a negative Byte as unsigned by adding 256, so a byte of -1 prints
            // as FF and each byte always yields exactly two digits.
            result = result + String.format("%02X", addr[i]);
        }
        long millis = System.currentTimeMillis();
        // Keeps the time part strictly increasing even if the clock stalls or steps back. Example:
        // previous 5000 and clock 5000 (or 4990) gives 5001.
        if (millis <= prevUidMillis) {
            millis = prevUidMillis + 1;
        }

        prevUidMillis = millis;
        // %016X zero-pads the millisecond count to 16 uppercase hex digits.
        result = result + String.format("%016X" , millis);
        result = result.toUpperCase();
        return result;
    }

    public String getUniqueIdentifier() {
        return this.uniqueIdentifier;
    }
    public void updateBuildIdentifier() {
        this.buildIdentifier = makeUniqueIdentifier();
    }
    public String getBuildIdentifier() {
        return this.buildIdentifier;
    }
    /**
     * Creates the dispatcher lazily so that one instance serves every member.
     */
    private PropertyChangeListener getElementChangeDispatcher() {
        if (elementChangeDispatcher == null) {
            elementChangeDispatcher = new EnsemblePropertyChangeListener(this);
        }

        return elementChangeDispatcher;
    }

    /**
     * Static nested listener that holds an explicit ensemble reference. It sets borderDirty before
     * forwarding, so a listener that calls elaborate or getBorderConnectionPointMap during the
     * event already gets a rebuilt border.
     */
    private static class EnsemblePropertyChangeListener implements PropertyChangeListener {
        private Ensemble ensemble;

        public EnsemblePropertyChangeListener(Ensemble ensemble) {
            this.ensemble = ensemble;
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Any member property change may alter an exported point's name, parameters or ports,
            // so the cached border is rebuilt on the next request.
            ensemble.borderDirty = true;
            // The copy-on-write list is iterated over a snapshot, so listeners added during
            // dispatch receive only later events.
            for (PropertyChangeListener listener : ensemble.getElementChangeListeners()) {
                listener.propertyChange(evt);
            }
        }
    }

    /**
     * Element listeners receive changes of every member plus the events from fireElementChange.
     * Ensemble listeners (below) receive only this system's own property events, through the base
     * class listener list.
     */
    public synchronized void addElementChangeListener(
        PropertyChangeListener changeListener) {
        elementChangeListeners.add(changeListener);
    }

    public synchronized void removeElementChangeListener(
        PropertyChangeListener changeListener) {
        elementChangeListeners.remove(changeListener);
    }

    List<PropertyChangeListener> getElementChangeListeners() {
        return elementChangeListeners;
    }

    /**
     * Thin synchronized wrappers over the base class listener list.
     */
    public synchronized void addEnsembleChangeListener(PropertyChangeListener changeListener) {
        addChangeListener(changeListener);
    }

    public synchronized void removeEnsembleChangeListener(PropertyChangeListener changeListener) {
        removeChangeListener(changeListener);
    }

    List<PropertyChangeListener> getEnsembleChangeListeners() {
        return getPropertyChangeListeners();
    }


    /**
     * Compares references, not equals. Autoboxed booleans come from the shared Boolean.TRUE and
     * Boolean.FALSE, so setEnabled with an unchanged value fires nothing. Distinct but equal
     * objects still fire. The event goes through the dispatcher, so it also marks the border
     * dirty.
     */
    public synchronized void fireElementChange(IElement element, String propertyName, Object oldValue, Object newValue) {
        if (oldValue != newValue) {
            PropertyChangeEvent event = new PropertyChangeEvent(element, propertyName, oldValue, newValue);
            getElementChangeDispatcher().propertyChange(event);
        }
    }

    /**
     * Creates and stores an empty map on first request, so callers may mutate the returned map in
     * place and the change persists. Asking about any element leaves an entry behind; getBonusData
     * skips empty maps when serializing.
     */
    public synchronized Map<String, Object> getElementBonusData(IElement element) {
        Map<String, Object> data = bonusData.get(element);
        if (data == null) {
            data = new HashMap<String, Object>();
            bonusData.put(element, data);
        }

        return data;
    }

    /**
     * Stores the caller's map object itself. fixUpEnabled then removes any _enabled key from it
     * and applies that value to the member's enable flag; for non-members the flag is not set, but
     * the key is still removed.
     */
    public synchronized void setElementBonusData(IElement element, Map<String, Object> data) {
        bonusData.put(element, data);
        fixUpEnabled(element);
    }

    /**
     * Live map, for package code that needs to inspect or rekey entries directly.
     */
    Map<IElement, Map<String, Object>> getBonusDataRaw() {
        return bonusData;
    }

    /**
     * Serializes non-empty bonus data into a bonusData node, one child per element, sorted with
     * ElementUtils.compare so output is stable. Modules are named by getName and connection points
     * by their full name; elements of any other kind, and points with no owning module, are left
     * out.
     */
    public synchronized AltNode getBonusData() {
        AltNode bonusDataA = new AltNode(PARAM_BONUS_DATA);
        // Sorts a copy of the key set, so the map itself is never touched while it is walked.
        List<IElement> elements = new ArrayList<IElement>(getBonusDataKeys());
        Collections.sort(elements, new Comparator<IElement>() {
            @Override
            public int compare(IElement o1, IElement o2) {
                return ElementUtils.compare(o1, o2);
            }
        });

        for (IElement e : elements) {
            Map<String, Object> data = bonusData.get(e);
            if (data.size() == 0) {
                continue;
            }

            IModule m = null;
            IConnectionPoint p = null;
            String elementName = null;
            if (e instanceof IModule) {
                m = (IModule) e;
                elementName = m.getName();
            } else if (e instanceof IConnectionPoint) {
                p = (IConnectionPoint) e;
                m = p.getModule();
                elementName = ElementUtils.getConnectionPointFullName(p);
            }

            // m stays null both for elements that are neither modules nor connection points and
            // for connection points that have no module.
            if (m == null) {
                continue;
            }

            // Only the name and the data map are passed on, so the element object itself does not
            // appear in the output.
            AltNode dataA = generateBonusDataForElement(elementName, data);
            bonusDataA.addChild(dataA);
        }

        return bonusDataA;
    }

    /**
     * Writes one element node whose value is the element name. For each key, in sorted order, it
     * writes datum{key}.value and datum{key}.type. Only Integer, Long, Boolean and String values
     * are written; the type tag lets setBonusData restore the same Java type.
     */
    private static AltNode generateBonusDataForElement(String elementName, Map<String, Object> data) {
        AltNode node = new AltNode("element", elementName);
        List<String> names = new ArrayList<String>(data.keySet());
        Collections.sort(names);
        for (String name : names) {
            // Keys are legalized before being put inside the datum{...} path segment, because a
            // dot would otherwise split the path.
            String pathStart = "datum{" + legalizeBonusKey(name) + "}.";
            String pathValue = pathStart + "value";

            Object value = data.get(name);
            if (value == null) {
                continue;
            }

            // The branch is chosen by the value's runtime class after Misc.upgradePrimitiveType.
            // Null values and unlisted types produce no datum at all.
            Class<?> k = value.getClass();
            k = Misc.upgradePrimitiveType(k);
            String typeName = null;
            if (k == Integer.class) {
                typeName = "int";
                node.setValue(pathValue, ((Integer) value).intValue());
            } else if (k == Long.class) {
                typeName = "long";
                node.setValue(pathValue, ((Long) value).longValue());
            } else if (k == Boolean.class) {
                typeName = "boolean";
                node.setValue(pathValue, ((Boolean) value).booleanValue());
            } else if (k == String.class) {
                typeName = "String";
                node.setValue(pathValue, (String) value);
            } else {
                // Other types of bonus datum are not saved.
                continue;
            }

            // The type is written only after a value branch succeeded, so every written datum has
            // both value and type.
            node.setValue(pathStart + "type", typeName);
        }

        return node;
    }

    /**
     * Replaces all bonus data from a saved node; null clears it. Names without a dot become
     * MissingModule placeholders, names with exactly one dot become MissingConnectionPoint
     * placeholders, and longer names are dropped. The old serialized form is captured first so the
     * change event carries before and after.
     */
    @BeanElementAnnotation.Visible(false)
    public synchronized void setBonusData(AltNode bonusDataA) {
        AltNode old = getBonusData();
        Map<IElement, Map<String, Object>> bonusData = new HashMap<IElement, Map<String, Object>>();
        if (bonusDataA != null) {
            AltNode[] bonusDataElements = bonusDataA.getChildren(new String[]{"element"});
            for (AltNode elementNode : bonusDataElements) {
                IElement e = null;
                String elementName = elementNode.getValue();
                // split on a literal dot: "cpu" gives 1 part, "cpu.clk" gives 2 and "a.b.c" gives
                // 3, which is skipped.
                String[] elementNameParts = elementName.split("\\.");
                if (elementNameParts == null || elementNameParts.length < 2) {
                    // Bonus data is for a module
                    MissingModule mm = MissingModule.create();
                    mm.setName(elementName);
                    e = mm;
                } else if (elementNameParts.length == 2) {
                    // Bonus datum is for a connection point
                    e = MissingConnectionPoint.create(elementName);
                } else {
                    // No idea what this thing is.
                    continue;
                }
                // The element's map is registered before its datums are read, so an element node
                // with no datum children still gets an empty map.
                Map<String, Object> elementBonusData = new HashMap<String, Object>();
                bonusData.put(e, elementBonusData);
                AltNode[] bonusDatumsA = elementNode.getChildren(new String[]{"datum"});
                for (AltNode datumA : bonusDatumsA) {
                    String key = datumA.getValue();
                    key = legalizeBonusKey(key);
                    // The type defaults to "". int reads with default 0, long parses the text with
                    // default "0", boolean defaults to false, and any other or missing type is
                    // read as a String with default "".
                    String type = datumA.getValue("type", "");
                    String valuePath = "value";
                    Object value = datumA.getValue();
                    if (type.equals("int")) {
                        value = datumA.getValueInt(valuePath, 0);
                    } else if (type.equals("long")) {
                        value = AltString.stringToLong(datumA.getValue(valuePath, "0"));
                    } else if (type.equals("boolean")) {
                        value = datumA.getValueBoolean(valuePath, false);
                    } else {
                        value = datumA.getValue(valuePath, "");
                    }

                    elementBonusData.put(key, value);
                }
            }
        }

        // The new map replaces the old one whole; no entries of the previous map survive.
        this.bonusData = bonusData;
        // Attach the bonus data to the existing modules instead of to MissingModules.
        patchUpBonusDataModuleKeys();
        // Loaded enable flags are applied to members once their keys are the real modules.
        for (IElement e : getBonusDataKeys()) {
            if (additionalElementInfo.get(e) != null) {
                fixUpEnabled(e);
            }
        }
        fireChangeEvent(PARAM_BONUS_DATA, old, this.bonusData);
    }

    /**
     * Replaces every space and dot with an underscore. Example: "clock domain.name" becomes
     * "clock_domain_name". It is applied both when writing and when reading, so both sides agree
     * on the key.
     */
    protected static synchronized String legalizeBonusKey(String key) {
        return key.replaceAll("[ .]", "_");
    }

    /**
     * Rekeys placeholder module entries to the member module with the same name. Connection point
     * keys are handled by the swap methods instead. Entries whose value is null are dropped, and
     * the ensemble's own entry is left alone.
     */
    private synchronized void patchUpBonusDataModuleKeys() {
        Set<Map.Entry<IElement, Map<String, Object>>> bonusDataEntries = bonusData.entrySet();
        // Iterates a copy of the entries because the loop removes and inserts keys in bonusData.
        bonusDataEntries = new HashSet<Map.Entry<IElement, Map<String, Object>>>(bonusDataEntries);
        for (Map.Entry<IElement, Map<String, Object>> e : bonusDataEntries) {
            IElement key = e.getKey();
            if (key == this) {
                continue;
            }

            Map<String, Object> value = e.getValue();
            if (value == null) {
                bonusData.remove(key);
                continue;
            }

            if (key instanceof IModule) {
                IModule mKey = (IModule) key;
                // Members already have an AdditionalElementInfo record, so only non-member
                // (placeholder) module keys are looked up by name.
                if (additionalElementInfo.get(mKey) != null) {
                    continue;
                }

                String mName = mKey.getName();
                IModule mExists = EnsembleUtils.findModule(this, mName);
                if (mExists != null) {
                    // mExists is a real module but mKey is a MissingModule
                    bonusData.remove(key);
                    bonusData.put(mExists, value);
                }
            }
        }
    }

    /**
     * Does nothing for elements that are not members, so sort order can only be set after
     * addElement.
     */
    public synchronized void setSortIndex(IModule module, int sortIndex) {
        AdditionalElementInfo aei = additionalElementInfo.get(module);
        if (aei == null) {
            return;
        }

        aei.sortIndex = sortIndex;
    }

    /**
     * Returns -1 for non-members and the stored index, 0 by default, for members.
     */
    public synchronized int getSortIndex(IModule module) {
        AdditionalElementInfo aei = additionalElementInfo.get(module);
        if (aei == null) {
            return -1;
        }

        return aei.sortIndex;
    }

    /**
     * Silently ignored for non-members. The element change is fired with Boolean old and new
     * values, so only a real change produces an event.
     */
    public synchronized void setEnabled(IElement element, boolean enabled) {
        AdditionalElementInfo aei = additionalElementInfo.get(element);
        if (aei == null) {
            return;
        }

        boolean oldEnabled = aei.enabled;
        aei.enabled = enabled;
        fireElementChange(element, Ensemble.BONUS_MODULE_ENABLED, oldEnabled, enabled);
    }

    /**
     * Counts calls of both isEnabled overloads across all instances.
     */
    public static long statsIsEnabledCount = 0L;
    /**
     * Non-members are reported as disabled. A connection is enabled only if its own flag and both
     * end modules are enabled. Example: an enabled connection whose start module was disabled
     * reports false.
     */
    public synchronized boolean isEnabled(IElement element) {
        statsIsEnabledCount ++;
        AdditionalElementInfo aei = additionalElementInfo.get(element);
        if (aei == null) {
            return false;
        }

        boolean result = aei.enabled;
        // Ends are checked through cpEnabled, which treats a missing point or module as enabled,
        // so a dangling end alone never disables the connection.
        if (element instanceof IConnection) {
            IConnection c = (IConnection) element;
            boolean startEnabled = cpEnabled(c.getStart());
            boolean endEnabled = cpEnabled(c.getEnd());
            result &= startEnabled;
            result &= endEnabled;
        }

        return result;
    }

    /**
     * Chosen when the static type is IModule. It returns the module's own flag with no connection
     * logic; a module passed as IElement gets the same answer from the other overload.
     */
    public synchronized boolean isEnabled(IModule module) {
        statsIsEnabledCount ++;
        AdditionalElementInfo aei = additionalElementInfo.get(module);
        if (aei == null) {
            return false;
        }

        return aei.enabled;
    }

    /**
     * Moves a loaded _enabled flag out of the element's bonus map into AdditionalElementInfo.
     * getElementBonusData creates an empty map if none exists.
     */
    private void fixUpEnabled(IElement element) {
        Map<String, Object> bonusData = getElementBonusData(element);
        Boolean enabled = (Boolean) bonusData.get(BONUS_MODULE_ENABLED);
        if (enabled == null) {
            return;
        }

        // The key is removed even when setEnabled ignored a non-member, so the flag is not kept in
        // the bonus data either way.
        setEnabled(element, enabled);
        bonusData.remove(BONUS_MODULE_ENABLED);
    }

    /**
     * A null point, or a point with no module, counts as enabled. Otherwise the module's own flag
     * decides, and a module that is not a member counts as disabled.
     */
    private boolean cpEnabled(IConnectionPoint p) {
        if (p == null) {
            return true;
        }

        IModule m = p.getModule();
        if (m == null) {
            return true;
        }

        return isEnabled(m);
    }

    /**
     * Computed by calling getExtension, so asking about the generator interfaces builds a new
     * generator object that is then discarded.
     */
    @Override
    public synchronized boolean hasExtension(Class e) {
        return getExtension(e) != null;
    }

    /**
     * Each generator request builds a new generator object for this system, and
     * EnsembleGenerateHDL serves both the HDL and the IPTB interfaces. The device family object is
     * looked up from the current family enum on every call. Any other interface this class
     * implements returns this; anything else returns null.
     */
    @Override
    public synchronized <E> E getExtension(Class<E> clazz) {
        if (clazz == IDeviceFamily.class) {
            IDeviceFamily result = DeviceFamily.getDeviceFamily(deviceFamily);
            return (E) result;
        } else if (clazz == IModuleSystem.class) {
            return (E) this;
        } else if (clazz == IModuleSystem2.class) {
            return (E) this;
        } else if (clazz == IElementGeneratePTF.class) {
            IElementGeneratePTF ensembleGeneratePTF = EnsembleGeneratePTF.create(this);
            return (E) ensembleGeneratePTF;
        } else if (clazz == IModuleGenerateHDL.class) {
            IModuleGenerateHDL ensembleGenerateHDL = EnsembleGenerateHDL.create(this);
            return (E) ensembleGenerateHDL;
        } else if (clazz == IModuleGenerateFromIPTB.class) {
            IModuleGenerateFromIPTB ensembleGenerateHDL = EnsembleGenerateHDL.create(this);
            return (E) ensembleGenerateHDL;
        } else if (clazz == IParameterGroups2.class) {
            return super.getExtension(clazz);
        } else if (clazz.isInstance(this)) {
            return clazz.cast(this);
        }

        return null;
    }

    /**
     * Returns a copy of every member, including disabled ones, so callers can add or remove
     * elements while looping over the result.
     */
    private synchronized List<IElement> getElements() {
        return new ArrayList<IElement>(Utilities.nonNull(elements));
    }

    public synchronized <T extends IElement> List<T> getElements(Class<T> kind) {
        return getElements(kind, false);
    }

    /**
     * A null kind means all elements. Only members that match the kind, and are enabled unless
     * includeDisabled is set, are returned, in insertion order, in a new list each call.
     */
    public synchronized <T extends IElement> List<T> getElements(Class<T> kind, boolean includeDisabled) {
        if (kind == null) {
            kind = (Class<T>) (Class) IElement.class;
        }

        List<T> result = new ArrayList<T>();
        for (IElement e : Utilities.nonNull(elements)) {
            if (kind.isInstance(e) && (includeDisabled || isEnabled(e))) {
                T et = kind.cast(e);
                result.add(et);
            }
        }

        return result;
    }

    // IConnection

    @Override
    public synchronized List<IConnection> getConnections() {
        return getElements(IConnection.class);
    }

    // IModule

    @Override
    public synchronized List<IModule> getModules() {
        return getElements(IModule.class);
    }

    public synchronized List<IModule> getModules(boolean includeDisabled) {
        return getElements(IModule.class, includeDisabled);
    }

    /**
     * Returns the same element it was given. Device family and project info are pushed to it
     * before it becomes visible to listeners. It is marked enabled and gets the shared dispatcher.
     * Bonus data that was loaded earlier under a placeholder with its name is moved onto it.
     */
    public synchronized IElement addElement(IElement element) {
        // HashMap lookup, so an element equal to one already present also counts as a duplicate
        // and is rejected with RuntimeException.
        if (rawElements.containsKey(element)) {
            throw new RuntimeException("Element added twice");
        }

        setDeviceFamily(element);
        updateElementWithQuartusInfo(element);
        rawElements.put(element, element);
        elements.add(element);
        AdditionalElementInfo aei = new AdditionalElementInfo();
        // New members start enabled. The enable record is stored before patchUpBonusDataModuleKeys
        // runs, so that pass treats the new element as a real module.
        aei.enabled = true;
        additionalElementInfo.put(element, aei);
        // From here on, any property change of the element marks the border dirty and reaches the
        // element-change listeners.
        element.addChangeListener(getElementChangeDispatcher());
        // Example: bonus data loaded for "cpu" under a MissingModule is rekeyed to this module
        // when a module named cpu is added.
        patchUpBonusDataModuleKeys();
        // Fires a null old value and the element as new value.
        fireChangeEvent(CHANGE_EVT_ELEMENT, null, element);

        return element;
    }

    /**
     * For a module, every export whose internal module name matches is deleted first; each
     * deletion fires its own border event. Connections that still point at the removed module are
     * kept. The next validation reports them as dangling and swaps their ends to placeholders.
     */
    public synchronized void removeElement(IElement element) {
        if (element instanceof IModule) {
           // Drop the exports of the removed module
           ArrayList<String> bordersToDelete = new ArrayList<String>();
           // Names are collected first and deleted afterwards through setBorderConnectionPoint,
           // which removes the description because the module and point arguments are null.
           for (BorderPointDescription description : getBorderPointDescriptions()) {
               if (description.getInternalModuleName().equals(element.getName()))
                   bordersToDelete.add(description.borderName);
           }
           for (String borderName : bordersToDelete) {
               setBorderConnectionPoint(borderName, null, null);
           }
        }

        // Detaching the shared dispatcher stops later changes of the removed element from reaching
        // this system.
        element.removeChangeListener(getElementChangeDispatcher());
        while (additionalElementInfo.containsKey(element)) {
            additionalElementInfo.remove(element);
        }

        // The element, its enable record and its bonus data are all dropped, so adding it again
        // later starts from scratch.
        rawElements.remove(element);
        bonusData.remove(element);
        elements.remove(element);
        patchUpBonusDataModuleKeys();
        fireChangeEvent(CHANGE_EVT_ELEMENT, element, null);
    }

    @Override
    protected synchronized boolean validateSelf(IMessageLogger messageLogger) {
        // Reset the connection point cache
        getModuleConnectionPoints(null);
        // Members receive the current project directory, name and root directory before any check
        // reads them.
        updateChildrenWithQuartusInfo();
        if (messageLogger == null) {
            // A discarding logger lets every check log without null tests.
            messageLogger = new IMessageLogger() {
                @Override
                public void receiveMessage(IMessage message) {
                    // Swallow message
                }
            };
        }

        // Messages are prefixed with this system's name. With the system as current perp, messages
        // that name no object are attributed to the system.
        FixAndForwardLogger flogger = FixAndForwardLogger.create(messageLogger, getName());
        flogger.setCurrentPerp(this);

        validateDuplicateName(flogger);
        validateIllegalNames(flogger);
        validateDeviceFamilySupported(flogger);
        validateNoClassicComponentsInQsys(flogger);
        // Stale references become placeholders, and placeholders whose targets came back are
        // restored, before propagation and the connection checks look at them.
        refreshConnectionPointsInternal(flogger);

        // The propagator runs both validateAll and validateAllElements over the system.
        validateAllAgainstSystem(flogger);
        // Keeping the internal port names is only accepted for a system of one module and no
        // connections.
        if (keepBorderPortNames) {
            validateSingleModuleSystem(flogger);
        }

        // EFabricMode.SOPC adds bridge, pipelining and clock-domain name checks and updates
        // systemHash and timeStamp. In the other mode the hash is not touched here.
        boolean isSopcFabric = getFabricMode() == EFabricMode.SOPC;
        EnsembleAddressValidation.validateAddresses(this, isSopcFabric, flogger);
        List<IConnection> connections = getElements(IConnection.class);
        for (IConnection connection : connections) {
            validateConnectionInSystem(connection, flogger);
        }

        EnsembleValidationBits.validateTristateConduitSpecifics(this, flogger);
        EnsembleAddressValidation.connectionClassValidations(this, flogger);
        EnsembleValidationBits.validateResetStuff(this, flogger);
        validateFaninFanout(flogger);
        validateEnsembleModulesDuplicatePointsNPorts(flogger);
        if (isSopcFabric) {
            EnsembleAddressValidation.bridgeValidation(this, flogger);
            EnsembleAddressValidation.whineAboutPipelining(this, flogger);
            validateClockDomainNameCollisions(flogger);
            deriveSystemHash();
        }

        // isOk turns false on the first forwarded error-level message and stays false.
        return flogger.isOk();
    }

    /**
     * Public form of the reference refresh. The cache is cleared first, so modules whose points
     * changed are read again.
     */
    public void refreshConnectionPoints(IMessageLogger logger) {
        if (logger == null) {
            logger = new IMessageLogger() {
                @Override
                public void receiveMessage(IMessage message) {
                    // Swallow message
                }
            };
        }

        getModuleConnectionPoints(null);
        refreshConnectionPointsInternal(logger);
    }

    /**
     * Order matters: references to points that no longer exist become placeholders first, then
     * placeholders whose module and point name resolve again are swapped back. Example: a
     * connection still holds an old clk object from module cpu, which has rebuilt its points; the
     * first pass makes a placeholder "cpu.clk", and the second swaps in the new clk point.
     */
    private void refreshConnectionPointsInternal(IMessageLogger logger) {
        swapInMissingConnectionPoints(logger);
        swapInReturningConnectionPoints(logger);
    }

    /**
     * Sums hash codes of enabled elements, so member order does not change the result. It adds
     * each element's name hash. For each non-derived parameter with a value it adds
     * paramName.hashCode()*value.hashCode(), an int product. For connections it adds both end full
     * names, and for each explicit export its border, module and point names.
     */
    private void deriveSystemHash() {
        long oldSystemHash = systemHash;
        long systemHash = 0;
        List<IElement> elements = getElements(IElement.class);
        for (IElement e : elements) {
            String eName = e.getName();
            if (eName != null) {
                systemHash += eName.hashCode();
            }

            // Derived parameters are skipped, so only values the user set affect the hash.
            Collection<IParameterDescriptor> paramDescs = e.getParameterDescriptors();
            for (IParameterDescriptor pd : paramDescs) {
                if (pd.isDerived()) {
                    continue;
                }

                String paramName = pd.getName();
                String paramValue = e.getValueString(paramName);
                if (paramValue != null) {
                    systemHash += paramName.hashCode() * paramValue.hashCode();
                }
            }

            if (e instanceof IConnection) {
                IConnection c = (IConnection) e;
                IConnectionPoint start = c.getStart();
                String startName = null;
                if (start != null) {
                    startName = ElementUtils.getConnectionPointFullName(start);
                    if (startName != null) {
                        systemHash += startName.hashCode();
                    }
                }

                IConnectionPoint end = c.getEnd();
                String endName = null;
                if (end != null) {
                    endName = ElementUtils.getConnectionPointFullName(end);
                    if (endName != null) {
                        systemHash += endName.hashCode();
                    }
                }
            }
        }

        List<BorderPointDescription> exports = getBorderPointDescriptions();
        for (BorderPointDescription export : exports) {
            systemHash += export.getBorderName().hashCode();
            systemHash += export.getInternalModuleName().hashCode();
            systemHash += export.getInternalPointName().hashCode();
        }

        // 0 is never stored; a sum that comes out as 0 is replaced by 1.
        if (systemHash == 0) {
            systemHash = 1;
        }

        this.systemHash = systemHash;
        // The time stamp moves only when the hash changed, and always to a value strictly greater
        // than before. Example: an old stamp of 7000 and a clock of 6990 gives 7001.
        if (systemHash != oldSystemHash) {
            long oldTimeStamp = timeStamp;
            timeStamp = System.currentTimeMillis();
            if (timeStamp - oldTimeStamp <= 0) {
                timeStamp = oldTimeStamp + 1;
            }
        }
    }

    /**
     * Per-module cache of the list that getConnectionPoints returned, filled on demand.
     */
    private Map<IModule, List<IConnectionPoint>> moduleConnectionPoints;
    /**
     * A null module replaces the cache with an empty one and returns null; validateSelf and
     * refreshConnectionPoints call it that way. Otherwise it returns the cached list, reading from
     * the module on a miss.
     */
    protected synchronized List<IConnectionPoint> getModuleConnectionPoints(IModule m) {
        List<IConnectionPoint> result = null;
        // A null module clears the cache
        if (m == null || moduleConnectionPoints == null) {
            moduleConnectionPoints = new HashMap<IModule, List<IConnectionPoint>>();
        }

        if (m != null) {
            result = moduleConnectionPoints.get(m);
            if (result == null) {
                result = m.getConnectionPoints();
                moduleConnectionPoints.put(m, result);
            }
        }

        return result;
    }

    /**
     * Linear scan of the cached list; the first point with that exact name wins. It returns null
     * for a null module or a blank name.
     */
    protected synchronized IConnectionPoint getConnectionPoint(IModule m, String pointName) {
        if (m == null || AltString.isBlank(pointName)) {
            return null;
        }

        List<IConnectionPoint> points = getModuleConnectionPoints(m);
        for (IConnectionPoint point : points) {
            if (pointName.equals(point.getName())) {
                return point;
            }
        }

        return null;
    }

    /**
     * Only Ensemble has the cache, so any other system module gets null.
     */
    protected static List<IConnectionPoint> getModuleConnectionPoints(IModule ensemble, IModule m) {
        List<IConnectionPoint> result = null;
        if (ensemble instanceof Ensemble) {
            result = ((Ensemble) ensemble).getModuleConnectionPoints(m);
        }

        return result;
    }

    /**
     * Collects points of enabled modules only, in module order, through the cache.
     */
    private List<IConnectionPoint> getAllConnectionPoints() {
        List<IConnectionPoint> result = new ArrayList<IConnectionPoint>();
        List<IModule> modules = getElements(IModule.class);
        for (IModule m : modules) {
            List<IConnectionPoint> modulePoints = getModuleConnectionPoints(m);
            result.addAll(modulePoints);
        }

        return result;
    }

    /**
     * Returns null, points that still belong to some member module, and existing placeholders
     * unchanged. Any other point is stale: a new placeholder is returned that records its module
     * object, module name and point name, so replaceWithReturning can resolve it later.
     */
    private static IConnectionPoint replaceWithMissing(IConnectionPoint maybeMissing, Collection<IModule> allTheModules, Collection<IConnectionPoint> allThePoints)  {
        if (maybeMissing == null) {
            return maybeMissing;
        }

        // contains on a List uses equals with a linear scan.
        if (allThePoints.contains(maybeMissing)) {
            return maybeMissing;
        }

        if (maybeMissing instanceof MissingConnectionPoint) {
            return maybeMissing;
        }

        MissingConnectionPoint result = MissingConnectionPoint.create();
        // Get the module
        IModule missingModule = maybeMissing.getModule();
        result.setMissingModule(missingModule);
        String missingModuleName = missingModule != null ? missingModule.getName() : null;
        result.setMissingModuleName(missingModuleName);
        // Get the connection point name
        String missingConnectionPointName = maybeMissing.getName();
        result.setMissingConnectionPointName(missingConnectionPointName);
        return result;
    }

    /**
     * For every connection point that is not fannable but has more than one connection, it logs an
     * error listing the other ends. Example: connections to a.x, b.y and c.z give "a.x, b.y, c.z";
     * an end without a point shows as "?".
     */
    private boolean validateFaninFanout(IMessageLogger logger) {
        boolean result = true;

        EnsembleGraph eg = EnsembleGraph.create(this);
        List<EnsembleGraph.ConnectionPointNode> connectionPointNodes = eg.getConnectionPointNodes();
        for (EnsembleGraph.ConnectionPointNode node : connectionPointNodes) {
            IConnectionPoint point = node.getConnectionPoint();
            // Fannable points may have any number of connections and are skipped.
            if (point.isFannable()) {
                continue;
            }

            List<EnsembleGraph.ConnectionNode> connectionNodes = node.getConnectionNodes();
            if ( ! (connectionNodes.size() > 1)) {
                continue;
            }

            String friends = null;
            for (EnsembleGraph.ConnectionNode connectionNode : connectionNodes) {
                EnsembleGraph.ConnectionPointNode friend = connectionNode.getOtherNode(node);
                if (friend != null) {
                    IConnectionPoint friendPoint = friend.getConnectionPoint();
                    // The separator is only added from the second name on, so the list has no
                    // leading comma.
                    String friendName = friendPoint != null ? ElementUtils.getConnectionPointFullName(friendPoint) : "?";
                    if (friends != null) {
                        friends += ", " + friendName;
                    } else {
                        friends = friendName;
                    }
                }
            }

            MessageUtils.errorF(logger, point, EMessageID.ValidationRelated, EnsembleMessages.ILLEGAL_FANNING, friends);
        }
        
        return result;
    }
    
    /**
     * Points that are not placeholders are returned unchanged. For a placeholder, its module
     * reference is first brought up to date. It is then resolved by "moduleName.pointName" in the
     * map of current full names, and stays a placeholder if no such point exists.
     */
    private static IConnectionPoint replaceWithReturning(IConnectionPoint maybeReturning, Collection<IModule> allTheModules, Map<String, IConnectionPoint> allThePoints)  {
        if (!(maybeReturning instanceof MissingConnectionPoint)) {
            return maybeReturning;
        }

        MissingConnectionPoint mcp = (MissingConnectionPoint) maybeReturning;

        // With no module object, the placeholder adopts a member with the saved name; if several
        // match, the last one wins. If its module is still a member, the saved name is refreshed
        // from it, which follows renames. Otherwise the module reference is cleared.
        IModule maybeReturningModule = mcp.getMissingModule();
        if (maybeReturningModule == null) {
            String maybeReturningModuleName = mcp.getMissingModuleName();
            for (IModule m : allTheModules) {
                String mName = m.getName();
                if (mName != null && mName.equals(maybeReturningModuleName)) {
                    mcp.setMissingModule(m);
                }
            }
        } else if (allTheModules.contains(maybeReturningModule)) {
            // Refresh the saved name from the module
            mcp.setMissingModuleName(maybeReturningModule.getName());
        } else {
            mcp.setMissingModule(null);
        }

        // Example: a placeholder for cpu's module renamed to cpu0 now looks up "cpu0.clk".
        String mcpName = mcp.getMissingModuleName() + "." + mcp.getMissingConnectionPointName();
        IConnectionPoint result = allThePoints.get(mcpName);
        // The placeholder itself was possibly updated above even when it is kept.
        if (result == null) {
            result = mcp;
        }

        return result;
    }

    /**
     * Rewrites stale connection point references in three places: connection ends, any parameter
     * declared with a connection-point type, and connection-point keys of the bonus data. A setter
     * is called only when replaceWithMissing returned a different object.
     */
    private synchronized boolean swapInMissingConnectionPoints(IMessageLogger messageListener) {
        boolean result = true;
        // In this instance it is OK to get non-enabled modules since we just want to change their references to missing object
        List<IModule> allTheModules = getElements(IModule.class, true);
        List<IConnectionPoint> allThePoints = new ArrayList<IConnectionPoint>();
        for (IModule m : allTheModules) {
            allThePoints.addAll(getModuleConnectionPoints(m));
        }

        for (IElement e : getElements()) {
            if (e instanceof IConnection) {
                IConnection c = (IConnection) e;
                IConnectionPoint cpStart = c.getStart();
                IConnectionPoint maybeReplacement = replaceWithMissing(cpStart, allTheModules, allThePoints);
                if (maybeReplacement != cpStart) {
                    c.setStart(maybeReplacement);
                }

                IConnectionPoint cpEnd = c.getEnd();
                maybeReplacement = replaceWithMissing(cpEnd, allTheModules, allThePoints);
                if (maybeReplacement != cpEnd) {
                    c.setEnd(maybeReplacement);
                }
            }

            // Parameters typed as connection points can also hold a reference to another point, so
            // they are rewritten the same way as connection ends.
            Collection<IParameterDescriptor> parameters = e.getParameterDescriptors();
            for (IParameterDescriptor pd : parameters) {
                Class<?> type = pd.getType();
                if (IConnectionPoint.class.isAssignableFrom(type)) {
                    String name = pd.getName();
                    IConnectionPoint cp = e.getValue(name, IConnectionPoint.class);
                    IConnectionPoint possibleReplacement = replaceWithMissing(cp, allTheModules, allThePoints);
                    if (possibleReplacement != cp) {
                        e.setValue(name, possibleReplacement);
                    }
                }
            }
        }

        // Iterates a snapshot of the keys because matching entries are rekeyed inside the loop.
        Set<IElement> cpKeys = getBonusDataKeys();
        for (IElement entryKey : cpKeys) {
            if (! (entryKey instanceof IConnectionPoint)) {
                continue;
            }

            IConnectionPoint cpKey = (IConnectionPoint) entryKey;
            IConnectionPoint newKey = replaceWithMissing(cpKey, allTheModules, allThePoints);
            if (cpKey != newKey) {
                Map<String, Object> v = bonusData.get(cpKey);
                bonusData.remove(cpKey);
                bonusData.put(newKey, v);
            }
        }

        return result;
    }

    /**
     * Returns a copy of the keys, so callers can remove and add keys while iterating.
     */
    private synchronized Set<IElement> getBonusDataKeys() {
        Set<IElement> cpKeys = Utilities.nonNull(bonusData).keySet();
        return new HashSet<IElement>(cpKeys);
    }

    /**
     * Same three places as swapInMissingConnectionPoints, but resolving placeholders back to real
     * points by full name.
     */
    private synchronized boolean swapInReturningConnectionPoints(IMessageLogger messageListener) {
        boolean result = true;
        // In this instance it is OK to get non-enabled modules since we just want to change their references from missing object
        List<IModule> allTheModules = getElements(IModule.class, true);
        // If two points share a full name, the later module's point overwrites the earlier one.
        Map<String, IConnectionPoint> allThePoints = new HashMap<String, IConnectionPoint>();
        for (IModule m : allTheModules) {
            for (IConnectionPoint point : getModuleConnectionPoints(m)) {
                allThePoints.put(ElementUtils.getConnectionPointFullName(point), point);
            }
        }

        for (IElement e : getElements()) {
            if (e instanceof IConnection) {
                IConnection c = (IConnection) e;
                IConnectionPoint cpStart = c.getStart();
                IConnectionPoint maybeReplacement = replaceWithReturning(cpStart, allTheModules, allThePoints);
                if (maybeReplacement != cpStart) {
                    c.setStart(maybeReplacement);
                }

                IConnectionPoint cpEnd = c.getEnd();
                maybeReplacement = replaceWithReturning(cpEnd, allTheModules, allThePoints);
                if (maybeReplacement != cpEnd) {
                    c.setEnd(maybeReplacement);
                }
            }

            Collection<IParameterDescriptor> parameters = e.getParameterDescriptors();
            for (IParameterDescriptor pd : parameters) {
                Class<?> type = pd.getType();
                if (IConnectionPoint.class.isAssignableFrom(type)) {
                    String name = pd.getName();
                    IConnectionPoint cp = e.getValue(name, IConnectionPoint.class);
                    IConnectionPoint possibleReplacement = replaceWithReturning(cp, allTheModules, allThePoints);
                    if (possibleReplacement != cp) {
                        e.setValue(name, possibleReplacement);
                    }
                }
            }
        }

        Set<IElement> cpKeys = getBonusDataKeys();
        for (IElement entryKey : cpKeys) {
            if (! (entryKey instanceof IConnectionPoint)) {
                continue;
            }

            IConnectionPoint cpKey = (IConnectionPoint) entryKey;
            IConnectionPoint newKey = replaceWithReturning(cpKey, allTheModules, allThePoints);
            if (cpKey != newKey) {
                Map<String, Object> v = bonusData.get(cpKey);
                bonusData.remove(cpKey);
                bonusData.put(newKey, v);
            }
        }

        return result;
    }

    /**
     * Propagation runs through EnsembleSystemPropagator, first with validateAll and then with
     * validateAllElements.
     */
    private void validateAllAgainstSystem(FixAndForwardLogger flogger) {
        EnsembleSystemPropagator val = new EnsembleSystemPropagator(this, flogger);
        val.validateAll();
        val.validateAllElements();
    }

    /**
     * Propagates system values into one element. The logger has no recipient, so messages are only
     * counted, and the effect on the element is the only outcome.
     */
    public void propagateOne(IElement module) {
        // The refresh runs first, so propagation sees current points instead of stale or
        // placeholder ones.
        FixAndForwardLogger flogger = FixAndForwardLogger.create(null, null);
        // Prevent propagation from seeing missing connection points or missing modules
        refreshConnectionPoints(flogger);
        EnsembleSystemPropagator val = new EnsembleSystemPropagator(this, flogger);
        val.validateOneAgainstSystem(module);
    }

    /**
     * Checks enabled modules. One error per duplicated name, giving the count and the name,
     * attributed to the system.
     */
    private boolean validateDuplicateName(IMessageLogger messageLogger) {
        boolean result = true;
        Collection<IModule> modules = getModules();
        Map<String, Integer> dupes = Misc.checkForDuplicateNames(modules, IModule.class);
        for (Map.Entry<String, Integer> entry : dupes.entrySet()) {
            result = false;
            int count = entry.getValue().intValue();
            String name = entry.getKey();
            MessageUtils.errorF(messageLogger, this, EMessageID.DuplicateName, EnsembleMessages.DUPLICATE_MODULE_NAMES, count, name);
        }
        return result;
    }

    /**
     * One error, attributed to the system, for each enabled module whose name is an HDL keyword.
     */
    private boolean validateIllegalNames(IMessageLogger messageLogger) {
        boolean result = true;
        Collection<IModule> modules = getModules();
        for (IModule module : modules) {
            String n = module.getName();
            boolean isHdlKeyword = HdlKeywords.isHdlKeyword(n);
            if (isHdlKeyword) {
                result = false;
                MessageUtils.errorF(messageLogger, this, EMessageID.IllegalName, EnsembleMessages.MODULE_NAME_IS_KEYWORD, n);
            }
        }
        return result;
    }

    /**
     * Checks points and ports of every enabled module.
     */
    private boolean validateEnsembleModulesDuplicatePointsNPorts(IMessageLogger messageLogger) {
        boolean result = true;
        List<IModule> modules = getModules();
        for (IModule module : modules) {
            // &= always evaluates its right side, so both checks run for every module even after
            // an earlier failure.
            result &= check1ModuleDuplicatePoints(module, messageLogger);
            result &= check1ModuleDuplicatePorts(module, messageLogger);
        }

        return result;
    }

    /**
     * Uses the cached point list. One error per duplicated point name on that module.
     */
    private boolean check1ModuleDuplicatePoints(IModule module, IMessageLogger messageLogger) {
        boolean result = true;
        Collection<IConnectionPoint> points = getModuleConnectionPoints(module);
        Map<String, Integer> dupes = Misc.checkForDuplicateNames(points, IConnectionPoint.class);
        for (Map.Entry<String, Integer> entry : dupes.entrySet()) {
            result = false;
            int count = entry.getValue().intValue();
            String name = entry.getKey();
            MessageUtils.errorF(messageLogger, module, EMessageID.DuplicateName, EnsembleMessages.DUPLICATE_CONNECTION_POINT_NAMES, count, name);
        }

        return result;
    }

    /**
     * Warns once for each port whose name was already used by an earlier port of the same module,
     * naming both points and both roles. Example: points a and b both carrying port clk give one
     * warning for the clk in b.
     */
    private boolean check1ModuleDuplicatePorts(IModule module, IMessageLogger messageLogger) {
        // Modules of these two element classes are exempt and always pass this check.
        String[] badCores = {"altera_avalon_pci_compiler", "altera_avalon_pcie_compiler"};
        IElementClass<?> ec = module.getElementClass();
        String kindName = null;
        if (ec != null) {
            kindName = ec.getName();
        }

        for (String badCore : badCores) {
            if (badCore.equals(kindName)) {
                return true;
            }
        }

        // Verify that the port names are unique
        boolean result = true;
        Map<String, IPort> portsByName = new HashMap<String, IPort>();
        // Reads the module's connection points directly, not through the cache, so it always sees
        // the module's current points.
        for (IConnectionPoint point : module.getConnectionPoints()) {
            for (IPort port : point.getPorts()) {
                String portName = port.getName();
                if (portsByName.containsKey(portName)) {
                    result = false;
                    IPort originalPort = portsByName.get(portName);
                    IConnectionPoint originalPoint = originalPort.getConnectionPoint();
                    MessageUtils.warningF(messageLogger, module, EMessageID.IllegalValue, EnsembleMessages.DUPLICATE_PORT_NAMES,
                        portName, originalPoint.getName(), originalPort.getRole(),
                        point.getName(), port.getRole());
                } else {
                    portsByName.put(port.getName(), port);
                }
            }
        }

        return result;
    }

    /**
     * A null family skips the check. Otherwise each enabled module that does not support the
     * family gets an error showing the family's display name.
     */
    private boolean validateDeviceFamilySupported(IMessageLogger messageLogger) {
        boolean result = true;
        if (deviceFamily == null) {
            return true;
        }

        Collection<IModule> modules = getModules();
        String familyName = DeviceFamily.getDeviceFamily(deviceFamily).getDisplayName();
        for (IModule module : modules) {
            if (!EnsembleUtils.moduleSupportsDeviceFamily(module, deviceFamily)) {
                result = false;
                MessageUtils.errorF(messageLogger, module, EMessageID.ValidationRelated, EnsembleMessages.UNSUPPORTED_DEVICE_FAMILY, familyName);
            }
        }

        return result;
    }

    /**
     * Applies only when the fabric mode is QSYS. Any module that has an "instancePTF" parameter
     * descriptor is reported with its kind and name.
     */
    private boolean validateNoClassicComponentsInQsys(IMessageLogger logger) {
        boolean result = true;
        if (fabricMode != EFabricMode.QSYS) {
            return result;
        }

        Collection<IModule> modules = getModules();
        for (IModule module : modules) {
            IParameterDescriptor<?> pd = ElementUtils.getParameterDescriptor(module, "instancePTF");
            if (pd != null) {
                String moduleName = module.getName();
                String moduleKind = module.getElementClass().getName();
                MessageUtils.errorF(logger, module, EMessageID.ValidationRelated, EnsembleMessages.QSYS_NO_LIKEE_CLASSIC, moduleKind, moduleName);
                result = false;
            }
        }

        return result;
    }

    // Reports connection ends whose module is not part of the system
    private synchronized boolean validateConnectionInSystem(IConnection connection, IMessageLogger messageFlogger) {
        boolean result = true;
        // Pass 1 checks the start and pass 2 the end. An end is dangling when its point or module
        // is null, or when the module is not in the element list. Disabled modules are still in
        // the list and so count as present.
        for (int i = 1; i <= 2; i++) {
            IConnectionPoint whatPoint;
            switch (i) {
                case 1:
                    whatPoint = connection.getStart();
                    break;
                case 2:
                default:
                    whatPoint = connection.getEnd();
                    break;
            }

            IModule m = (whatPoint == null ? null : whatPoint.getModule());
            boolean mInSystem = elements.contains(m);
            if (!mInSystem) {
                Enum<?> messageEnum = i == 1 ? EnsembleMessages.CONNECTION_START_DANGLING : EnsembleMessages.CONNECTION_END_DANGLING;
                MessageUtils.errorF(messageFlogger, connection, EMessageID.MissingConnection, messageEnum);
            }
        }

        return result;
    }

    /**
     * Returns null unless the point is a clock output. Externally driven outputs use the module
     * name. Otherwise the _clockDomain bonus datum is used, falling back to the point's full name
     * with dots turned into underscores, so "clk_0.clk" gives "clk_0_clk".
     */
    private String getClockDomainName(IConnectionPoint clockOutputPoint) {
        String pointType = clockOutputPoint.getType();
        if (!"clock".equals(pointType)) {
            return null;
        }

        if (!clockOutputPoint.isStart()) {
            return null;
        }

        // The externallyDriven parameter value is unboxed directly.
        boolean externallyDriven = ElementUtils.getValueOrNull(clockOutputPoint, "externallyDriven", boolean.class).booleanValue();
        if (externallyDriven) {
            IModule m = clockOutputPoint.getModule();
            return m.getName();
        }

        String result = EnsembleUtils.getBonusDatum(this, clockOutputPoint, BONUS_CLOCK_DOMAIN_NAME, String.class, null);
        if (result == null) {
            result = ElementUtils.getConnectionPointFullName(clockOutputPoint);
            result = result.replace('.', '_');
        }

        return result;
    }

    /**
     * Counts domain names over points of enabled modules. Each name used more than once gets a
     * single error carrying the name and its count.
     */
    private boolean validateClockDomainNameCollisions(IMessageLogger logger) {
        boolean result = true;
        Map<String, Integer> nameCounts = new HashMap<String, Integer>();
        List<IConnectionPoint> allConnectionPoints = getAllConnectionPoints();
        for (IConnectionPoint point : allConnectionPoints) {
            String domainName = getClockDomainName(point);
            if (domainName == null) {
                continue;
            }

            Integer count = nameCounts.get(domainName);
            if (count == null) {
                count = 0;
            }

            count++;
            nameCounts.put(domainName, count);
        }

        for (Map.Entry<String, Integer> e : nameCounts.entrySet()) {
            Integer count = e.getValue();
            if (count <= 1) {
                continue;
            }

            String domainName = e.getKey();
            MessageUtils.errorF(logger, this, EMessageID.DuplicateName, EnsembleMessages.DUPLICATE_CLOCK_DOMAIN_NAMES, domainName, count);
            result = false;
        }

        return result;
    }

    /**
     * Only enabled elements are written as children, in member order.
     */
    @Override
    public synchronized AltNode toAltNode() {
        AltNode a = new AltNode(getClass().getName());
        for (IElement e : getElements(IElement.class)) {
            AltNode eNode = AltNode.toAltNode(e);
            a.addChild(eNode);
        }

        return a;
    }

    @Override
    public synchronized String toString() {
        AltNode a = AltNode.toAltNode(this);
        return a.toString();
    }

    /**
     * Rebuilds the exports if they are dirty. It returns a new list of the border points, in the
     * order the export descriptions were processed.
     */
    @SuppressWarnings({"RefusedBequest"})
    @Override
    public synchronized List<IConnectionPoint> elaborate() {
        buildBorderPoints(null);
        // The caller gets a new list, but the border point objects themselves are shared with
        // internalToBorderMap.
        return new ArrayList<IConnectionPoint>(internalToBorderMap.values());
    }

    /**
     * true selects EFabricMode.SOPC with a global reset bus and emulated export naming; false
     * selects QSYS with both turned off.
     */
    @BeanElementAnnotation.NotAParameter
    public synchronized void setEuropaMode(boolean europaMode) {
        setFabricMode(europaMode ? EFabricMode.SOPC : EFabricMode.QSYS);
        setGlobalResetBus(europaMode);
        setSopcBorderPoints(europaMode);
    }

    public synchronized IModuleGenerateHDL.HDLLanguage getHdlLanguage() {
        return hdlLanguage;
    }

    @BeanElementAnnotation.Visible(false)
    public synchronized void setHdlLanguage(IModuleGenerateHDL.HDLLanguage hdlLanguage) {
        IModuleGenerateHDL.HDLLanguage oldHdlLanguage = this.hdlLanguage;
        this.hdlLanguage = hdlLanguage;
        fireChangeEvent(PARAM_HDL_LANGUAGE, oldHdlLanguage, hdlLanguage);
    }

    /**
     * Case-insensitive: any text starting with "vh" selects VHDL, and anything else, such as
     * "verilog", selects Verilog.
     */
    @BeanElementAnnotation.NotAParameter
    public synchronized void setHdlLanguage(String languageString) {
        languageString = languageString.toLowerCase();
        if (languageString.startsWith("vh")) {
            setHdlLanguage(IModuleGenerateHDL.HDLLanguage.VHDL);
        } else {
            setHdlLanguage(IModuleGenerateHDL.HDLLanguage.VERILOG);
        }
    }

    public synchronized IDeviceFamily.EDeviceFamily getDeviceFamily() {
        return deviceFamily;
    }

    /**
     * Fires the change, then pushes the family to every member, disabled ones included.
     */
    @BeanElementAnnotation.DisplayName("Device Family")
    public synchronized void setDeviceFamily(IDeviceFamily.EDeviceFamily deviceFamily) {
        IDeviceFamily.EDeviceFamily oldDeviceFamily = this.deviceFamily;
        this.deviceFamily = deviceFamily;
        fireChangeEvent(PARAM_DEVICE_FAMILY, oldDeviceFamily, deviceFamily);
        // Iterates a copy, so a member reacting to the new family may add or remove elements.
        List<IElement> elements = getElements();
        for (IElement e : elements) {
            setDeviceFamily(e);
        }
    }

    /**
     * Only members offering ISetDeviceFamily are updated.
     */
    private void setDeviceFamily(IElement e) {
        ISetDeviceFamily setDeviceFamily = e.getExtension(ISetDeviceFamily.class);
        if (setDeviceFamily != null) {
            IDeviceFamily.EDeviceFamily family = deviceFamily;
            // A null family is passed on as UNKNOWN.
            if (family == null) {
                family = IDeviceFamily.EDeviceFamily.UNKNOWN;
            }

            IDeviceFamily iDeviceFamily = DeviceFamily.getDeviceFamily(family);
            setDeviceFamily.setDeviceFamily(iDeviceFamily);
        }
    }

    public synchronized int getGenerationId() {
        return generationId;
    }

    @BeanElementAnnotation.DisplayName("Generation Id")
    public synchronized void setGenerationId(int generationId) {
        int oldGenerationId = this.generationId;
        this.generationId = generationId;
        fireChangeEvent(PARAM_GENERATION_ID, oldGenerationId, generationId);
    }

    public synchronized long getSystemHash() {
        return systemHash;
    }

    @BeanElementAnnotation.Visible(false)
    public synchronized void setSystemHash(long systemHash) {
        deriveSystemHash();
        fireChangeEvent(PARAM_SYSTEM_HASH, null, null);
    }

    @Override
    @BeanElementAnnotation.Visible(false)
    public synchronized void setProjectName(String name) {
        String old = quartusProjectName;
        quartusProjectName = name;
        fireChangeEvent(PARAM_PROJECT_NAME, old, quartusProjectName);
    }

    public synchronized String getProjectName() {
        return quartusProjectName;
    }

    /**
     * Stored only, with no event. Members receive the new directory at the next addElement or
     * validateSelf.
     */
    @Override
    public synchronized void setProjectDirectory(File directory) {
        quartusProjectDirectory = directory;
    }

    @BeanElementAnnotation.NotAParameter
    public synchronized File getProjectDirectory() {
        return quartusProjectDirectory;
    }

    @Override
    public synchronized void setQuartusRootDir(File directory) {
        quartusRootDir = directory;
    }

    @BeanElementAnnotation.NotAParameter
    public synchronized File getQuartusRootDir() {
        return quartusRootDir;
    }
    public synchronized void setQuartusRootDir(String quartusRootDir) {
        if (quartusRootDir != null) {
            setQuartusRootDir(new File(quartusRootDir));
        }
    }

    public synchronized void setProjectDirectory(String directory) {
        setProjectDirectory(new File(directory));
    }

    /**
     * Includes disabled members.
     */
    private void updateChildrenWithQuartusInfo() {
        List<IElement> elements = getElements();
        for (IElement element : elements) {
            updateElementWithQuartusInfo(element);
        }
    }

    /**
     * Pushes directory, project name and root directory together to elements that offer the setter
     * extension; null values are passed through as they are.
     */
    private void updateElementWithQuartusInfo(IElement element) {
        ISetQuartusProjectInfo projectInfoSetter = element.getExtension(ISetQuartusProjectInfo.class);
        if (projectInfoSetter != null) {
            projectInfoSetter.setProjectDirectory(quartusProjectDirectory);
            projectInfoSetter.setProjectName(quartusProjectName);
            projectInfoSetter.setQuartusRootDir(quartusRootDir);
        }
    }

    public synchronized long getTimeStamp() {
        return timeStamp;
    }

    @BeanElementAnnotation.Visible(false)
    public synchronized void setTimeStamp(long timeStamp) {
        fireChangeEvent(PARAM_TIME_STAMP, null, null);
    }

    /**
     * Logger that rewrites each message before forwarding it. A missing object or name is filled
     * in from the current perp, and the name is prefixed with the owner name. The ok flag records
     * whether any error-level message passed through. With a null recipient it only tracks ok.
     */
    static class FixAndForwardLogger implements IMessageLogger {
        private IElement currentPerp;
        private String currentPerpName;
        private IMessageLogger ultimateRecipient;
        private boolean ok;

        private String ownerName;

        /**
         * Owner name null means names are forwarded without a prefix.
         */
        public static FixAndForwardLogger create(IMessageLogger ultimateRecipient) {
            return create(ultimateRecipient, null);
        }

        public static FixAndForwardLogger create(IMessageLogger ultimateRecipient, String ownerName) {
            FixAndForwardLogger f = new FixAndForwardLogger();
            f.currentPerp = null;
            f.currentPerpName = null;
            f.ultimateRecipient = ultimateRecipient;
            f.ok = true;
            f.ownerName = ownerName;
            return f;
        }

        /**
         * A new Message is built rather than changing the incoming one, copying ID, level,
         * description, suggestion and timestamp.
         */
        @Override
        public void receiveMessage(IMessage m) {
            if (m != null) {
                Object o = m.getObject();
                String name = m.getObjectName();
                EMessageLevel level = m.getLevel();
                if (level == null) {
                    level = EMessageLevel.Info;
                }

                // A null level counts as Info for this test, but m2 still receives the original
                // level.
                if (level.getSeverity() >= EMessageLevel.ToDoError.getSeverity()) {
                    ok = false;
                }

                // Messages that name no object are attributed to the element set by
                // setCurrentPerp.
                if (o == null) {
                    o = currentPerp;
                }

                if (name == null) {
                    name = currentPerpName;
                }

                String fullName;
                // Example: owner "sys" and name "cpu" give "sys.cpu"; a blank owner leaves "cpu"
                // unchanged.
                if (AltString.aintBlank(ownerName)) {
                    fullName = ownerName + '.' + name;
                } else {
                    fullName = name;
                }

                // The problem enum is copied only when the incoming message is a concrete Message,
                // since IMessage does not expose it.
                Message m2 = Message.create(m.getMessageID());
                m2.setLevel(m.getLevel());
                m2.setObject(o);
                m2.setObjectName(fullName);

                if (m instanceof Message) {
                    m2.setProblemEnum(((Message) m).getProblemEnum());
                }

                m2.setProblemDescription(m.getProblemDescription());
                m2.setSuggestion(m.getSuggestion());
                m2.setTimestamp(m.getTimestamp());
                if (ultimateRecipient != null) {
                    ultimateRecipient.receiveMessage(m2);
                }
            }
        }

        /**
         * The name is captured now, so a later rename of the perp is not reflected in messages.
         */
        public void setCurrentPerp(IElement currentPerp) {
            this.currentPerp = currentPerp;
            this.currentPerpName = currentPerp != null ? currentPerp.getName() : null;
        }

        public boolean isOk() {
            return ok;
        }
    }

    /**
     * Unwraps the enum and delegates, so this path also fires the change and updates every member.
     */
    @Override
    public synchronized void setDeviceFamily(IDeviceFamily iDeviceFamily) {
        IDeviceFamily.EDeviceFamily eDeviceFamily = iDeviceFamily.getDeviceFamily();
        setDeviceFamily(eDeviceFamily);
    }

    private boolean generateLegacySim = false;
    public synchronized boolean isGenerateLegacySim() {
        return generateLegacySim;
    }

    @BeanElementAnnotation.Visible(false)
    public synchronized void setGenerateLegacySim(boolean generateLegacySim) {
        boolean old = this.generateLegacySim;
        this.generateLegacySim = generateLegacySim;
        fireChangeEvent(PARAM_GENERATE_LEGACY_SIM, old, generateLegacySim);
    }

    
    /**
     * One explicit export: the outside name, the internal module and the internal point name. The
     * module is held by reference, so getInternalModuleName follows renames of the module.
     */
    public static class BorderPointDescription {
        String borderName; // Outside name
        IModule internalModule;
        String internalPointName; // Original name

        public synchronized String getBorderName() {
            return borderName;
        }

        public synchronized void setBorderName(String borderName) {
            this.borderName = borderName;
        }

        public synchronized String getInternalPointName() {
            return internalPointName;
        }

        public synchronized void setInternalPointName(String internalConnectionPointName) {
            this.internalPointName = internalConnectionPointName;
        }

        /**
         * A null module is passed through Utilities.nonNull before being returned.
         */
        public synchronized String getInternalModuleName() {
            String result = null;
            if (internalModule != null) {
                result = internalModule.getName();
            }

            return Utilities.nonNull(result);
        }

        public synchronized void setInternalModule(IModule internalModule) {
            this.internalModule = internalModule;
        }

        @Override
        public synchronized String toString() {
            IModule m = internalModule;
            String name = "(nullmodule)";
            if (m != null) {
                name = m.getName();
            }

            return borderName + "=>" + name + "." + internalPointName;
        }
    }

    /**
     * An explicit outside name for one internal port, matched by module name and port name in
     * getBorderPortName.
     */
    public static class BorderPortDescription {
        String borderPortName;
        IModule internalModule;
        String internalPortName;

        public synchronized String getBorderPortName() {
            return borderPortName;
        }

        public synchronized void setBorderPortName(String borderName) {
            this.borderPortName = borderName;
        }

        public synchronized String getInternalPortName() {
            return internalPortName;
        }

        public synchronized void setInternalPortName(String internalPortName) {
            this.internalPortName = internalPortName;
        }

        public synchronized String getInternalModuleName() {
            String result = null;
            if (internalModule != null) {
                result = internalModule.getName();
            }

            return Utilities.nonNull(result);
        }

        public synchronized void setInternalModule(IModule internalModule) {
            this.internalModule = internalModule;
        }

        @Override
        public synchronized String toString() {
            return borderPortName + "=>" + internalModule.getName() + "." + internalPortName;
        }
    }

    /**
     * Explicit export and port-name descriptions in insertion order. borderDirty starts true, so
     * the first elaborate builds the border. internalToBorderMap starts as an immutable empty map.
     */
    private List<BorderPointDescription> borderPointDescriptions = new ArrayList<BorderPointDescription>();
    private List<BorderPortDescription> borderPortDescriptions = new ArrayList<BorderPortDescription>();
    /**
     * Set by the dispatcher, by the setters of exports, port names, naming style and kept names,
     * and by nothing else. buildBorderPoints clears it.
     */
    private boolean borderDirty = true;
    /**
     * Internal point mapped to its border clone, in build order. Only build assigns it.
     */
    private Map<IConnectionPoint, IMutableConnectionPoint> internalToBorderMap = Collections.emptyMap();
    /**
     * The module assigned to every border point at the end of each build, overriding the this that
     * makeBorderConnectionPoint set first.
     */
    private IModule borderModule = this;
    /**
     * When true, border ports keep their internal port names instead of the derived outside names.
     */
    private boolean keepBorderPortNames = false;
    private EFabricMode fabricMode;
    private boolean globalResetBus;
    private boolean sopcBorderPoints;

    /**
     * The first description with that exact border name; null for a null name.
     */
    private BorderPointDescription findBorderPointByBorderName(String wantedBorderPointName) {
        if (wantedBorderPointName == null) {
            return null;
        }

        for (BorderPointDescription borderPointDescription : borderPointDescriptions) {
            String borderPointName = borderPointDescription.getBorderName();
            if (wantedBorderPointName.equals(borderPointName)) {
                return borderPointDescription;
            }
        }

        return null;
    }

    /**
     * Matches on the module's current name plus the point name; null if either argument is null.
     */
    private BorderPointDescription findBorderPointByInternalName(String wantedModuleName, String wantedPointName) {
        if (wantedModuleName == null || wantedPointName == null) {
            return null;
        }

        for (BorderPointDescription borderPointDescription : borderPointDescriptions) {
            String moduleName = borderPointDescription.getInternalModuleName();
            String pointName = borderPointDescription.getInternalPointName();
            if (wantedModuleName.equals(moduleName) && wantedPointName.equals(pointName)) {
                return borderPointDescription;
            }
        }

        return null;
    }

    /**
     * Upserts or deletes one export. It looks up by border name first, then by internal module and
     * point. A found entry is deleted if any argument is null or no member has moduleName;
     * otherwise all three fields are overwritten. Example: ("ext","m0","s1") adds an entry; a
     * later ("bus","m0","s1") finds it by internal name and renames it to bus.
     */
    public synchronized void setBorderConnectionPoint(String borderName, String moduleName, String connectionPointName) {
        IModule module = EnsembleUtils.findModule(this, moduleName);
        borderDirty = true;
        // Looking up by border name first lets a call move an existing outside name onto a
        // different internal point.
        BorderPointDescription d = findBorderPointByBorderName(borderName);
        if (d == null) {
            d = findBorderPointByInternalName(moduleName, connectionPointName);
        }

        if (d != null) {
            if (borderName == null || module == null || connectionPointName == null) {
                borderPointDescriptions.remove(d);
            } else {
                d.setBorderName(borderName);
                d.setInternalModule(module);
                d.setInternalPointName(connectionPointName);
            }
        } else if (borderName != null && moduleName != null && connectionPointName != null) {
            // A new entry is created when moduleName is given, even if no member has that name, so
            // its module reference can be null.
            d = new BorderPointDescription();
            d.setBorderName(borderName);
            d.setInternalModule(module);
            d.setInternalPointName(connectionPointName);
            borderPointDescriptions.add(d);
        }

        // Always fires, even when nothing matched or changed.
        fireChangeEvent(CHANGE_EVT_BORDER_CONNECTION_POINTS, null, null);
    }

    /**
     * Same upsert and delete rules as setBorderConnectionPoint, applied to port-name overrides.
     */
    public synchronized void setBorderPortName(String borderPortName, String internalModuleName, String internalPortName) {
        IModule module = EnsembleUtils.findModule(this, internalModuleName);
        borderDirty = true;
        BorderPortDescription d = findBorderPortByBorderName(borderPortName);
        if (d == null) {
            d = findBorderPortByInternalName(internalModuleName, internalPortName);
        }

        if (d != null) {
            if (borderPortName == null || module == null || internalPortName == null) {
                borderPortDescriptions.remove(d);
            } else {
                d.setBorderPortName(borderPortName);
                d.setInternalModule(module);
                d.setInternalPortName(internalPortName);
            }
        } else if (borderPortName != null && internalModuleName != null && internalPortName != null) {
            d = new BorderPortDescription();
            d.setBorderPortName(borderPortName);
            d.setInternalModule(module);
            d.setInternalPortName(internalPortName);
            borderPortDescriptions.add(d);
        }

        fireChangeEvent(CHANGE_EVT_BORDER_CONNECTION_POINTS, null, null);
    }

    private BorderPortDescription findBorderPortByBorderName(String borderPortName) {
        for (BorderPortDescription d : borderPortDescriptions) {
            if (AltString.equals(borderPortName, d.getBorderPortName())) {
                return d;
            }
        }

        return null;
    }

    private BorderPortDescription findBorderPortByInternalName(String internalModuleName, String internalPortName) {
        for (BorderPortDescription d : borderPortDescriptions) {
            if (AltString.equals(internalPortName, d.getInternalPortName()) &&
                AltString.equals(internalModuleName, d.getInternalModuleName()))
            {
                return d;
            }
        }

        return null;
    }

    /**
     * An explicit override found by internal module and port name wins. Otherwise the name is the
     * border point name, an underscore and the port's role. Example: border point "ext" and role
     * "data" give "ext_data". A null port gives null.
     */
    private String getBorderPortName(String borderPointName, IPort internalPort) {
        if (internalPort == null) {
            return null;
        }

        String internalPortName = internalPort.getName();
        String internalModuleName = null;
        IConnectionPoint internalPoint = internalPort.getConnectionPoint();
        if (internalPoint != null) {
            IModule internalModule = internalPoint.getModule();
            if (internalModule != null) {
                internalModuleName = internalModule.getName();
            }
        }

        // The module name comes from the port's own point and module; if either is missing it
        // stays null and is matched as such.
        BorderPortDescription d = findBorderPortByInternalName(internalModuleName, internalPortName);
        String result;
        if (d != null) {
            result = d.getBorderPortName();
        } else {
            // The role comes from ElementUtils.getRole rather than directly from the port.
            String internalRoleName = ElementUtils.getRole(internalPort);
            result = borderPointName + "_" + internalRoleName;
        }

        return result;
    }

    /**
     * With emulation on, exports are derived from the system and the explicit list is ignored.
     * Points not visible in the PTF and conduits are exported, and clock outputs follow their own
     * rule. The border name is module_point, so conduit ext on module uart gives "uart_ext".
     * Otherwise a new list holding the same explicit description objects is returned.
     */
    private List<BorderPointDescription> getBorderPointDescriptions(boolean emulateAsFromSopcClassic) {
        List<BorderPointDescription> result = new ArrayList<BorderPointDescription>();
        if (emulateAsFromSopcClassic) {
            EnsembleGraph g = EnsembleGraph.create(this);
            for (IModule m : getModules()) {
                List<IConnectionPoint> points = getModuleConnectionPoints(m);
                for (IConnectionPoint point : points) {
                    boolean exportIt = false;
                    // Export points not visible in the PTF, conduits and unconnected clock outputs
                    IElementVisibleInPtf ext = point.getExtension(IElementVisibleInPtf.class);
                    // Points with no visibility extension are not exported by this rule.
                    if (ext != null && !ext.isVisibleInPtf()) {
                        exportIt = true;
                    }

                    String type = point.getType();
                    if ("conduit".equals(type)) {
                        exportIt = true;
                    }

                    // For clock outputs of modules other than clock sources, connectedness decides
                    // and overrides the earlier rules: a connected clock output is not exported
                    // even if it is a conduit or hidden.
                    if ("clock".equals(type) && point.isStart()) {
                        String kind = ElementUtils.getKindName(point.getModule());
                        if (!Ensemble.clockSource.equals(kind)) {
                            EnsembleGraph.ConnectionPointNode pointNode = g.getConnectionPointNode(point);
                            if (pointNode != null) {
                                // If the graph has no node for the point, exportIt keeps the value
                                // set by the earlier rules.
                                boolean unconnected = (pointNode.getConnectionNodes().size() == 0);
                                exportIt = unconnected;
                            }
                        }
                    }

                    if (exportIt) {
                        String pointName = point.getName();
                        String moduleName = m.getName();
                        // Example: module pll with point c0 becomes border "pll_c0".
                        String outsideName = moduleName + "_" + pointName;
                        BorderPointDescription bpd = new BorderPointDescription();
                        bpd.setInternalModule(m);
                        bpd.setInternalPointName(pointName);
                        bpd.setBorderName(outsideName);
                        result.add(bpd);
                    }
                }
            }
        } else {
            // Return a copy of the explicit border points
            result.addAll(borderPointDescriptions);
        }

        return result;
    }

    /**
     * Always the explicit list, whatever the naming style.
     */
    @BeanElementAnnotation.NotAParameter
    public synchronized List<BorderPointDescription> getBorderPointDescriptions() {
        return getBorderPointDescriptions(false);
    }

    /**
     * Does nothing unless dirty.
     */
    private void buildBorderPoints(IMessageLogger logger) {
        if (!borderDirty) {
            return;
        }

        // Cleared before building, so a change event fired during the build marks the border dirty
        // again instead of being lost.
        borderDirty = false;
        BorderPointBuilder builder = new BorderPointBuilder();
        builder.build(logger);
    }

    /**
     * Inner class that reads and writes the ensemble's border state. A new builder is made for
     * each build, so its connection cache never outlives one build.
     */
    private class BorderPointBuilder {
        /**
         * Maps each sink point to the inputs of the pass-through modules that drive it. It is
         * built on the first findOrigin call that needs it.
         */
        private Map<IConnectionPoint, Collection<IConnectionPoint>> connsBySink;

        /**
         * First pass: resolve each export description to an internal point and make its border
         * clone, keeping the previous clone when it still matches. Second pass: rewrite point
         * references and reset-sink lists on the clones, then apply the user parameter overrides.
         * A null logger is replaced with a new MessageLogger.
         */
        void build(IMessageLogger logger) {
            if (logger == null) {
                logger = MessageLogger.create();
            }

            // Previous border points indexed by name, for reuse below.
            Map<String, IMutableConnectionPoint> prevBorder = new HashMap<String, IMutableConnectionPoint>();
            for (IMutableConnectionPoint bcp : internalToBorderMap.values()) {
                prevBorder.put(bcp.getName(), bcp);
            }

            // Cleared before rebuilding, so nothing in this build sees old mappings.
            internalToBorderMap = Collections.emptyMap();
            Map<IConnectionPoint, IMutableConnectionPoint> newBorderMap = new LinkedHashMap<IConnectionPoint, IMutableConnectionPoint>();
            // sopcBorderPoints picks the emulated export rules or the explicit list.
            List<BorderPointDescription> bpds = getBorderPointDescriptions(sopcBorderPoints);
            for (BorderPointDescription bpd : bpds) {
                String borderName = bpd.getBorderName();
                String moduleName = bpd.getInternalModuleName();
                String pointName = bpd.getInternalPointName();
                IModule module = EnsembleUtils.findModule(Ensemble.this, moduleName);
                // Descriptions whose module or point cannot be found produce no border point.
                IConnectionPoint internal = ElementUtils.getConnectionPoint(module, pointName);
                // Only a resolved internal point gets a border clone and an entry in the new map.
                if (internal != null) {
                    IMutableConnectionPoint bcp = makeBorderConnectionPoint(internal, borderName, logger);
                    IMutableConnectionPoint prevBcp = prevBorder.get(bcp.getName());
                    // Reusing the matching previous object keeps border point identity stable
                    // across rebuilds for holders of references.
                    if (ElementUtils.connectionPointsMatch(bcp, prevBcp)) {
                        // Go with the old one.
                        bcp = prevBcp;
                    }

                    // Each border point is assigned the border module, which replaces the this set
                    // inside makeBorderConnectionPoint.
                    bcp.setModule(borderModule);
                    newBorderMap.put(internal, bcp);
                }
            }

            // Second pass. Parameters of a border point that refer to other points are pointed at
            // the border point that exports the origin of the internal reference. If no single
            // origin is exported, they are set to null.
            for (Map.Entry<IConnectionPoint, IMutableConnectionPoint> entry : newBorderMap.entrySet()) {
                IConnectionPoint internal = entry.getKey();
                IMutableConnectionPoint border = entry.getValue();
                String pointType = border.getType();
                String borderName = border.getName();
                // Replace any connection point references
                Collection<IParameterDescriptor> pds = border.getParameterDescriptors();
                for (IParameterDescriptor<?> pd : pds) {
                    Class<?> type = pd.getType();
                    IConnectionPoint internalValue;
                    String paramName = pd.getName();
                    if (type == IConnectionPoint.class) {
                        internalValue = internal.getValue(paramName, IConnectionPoint.class);
                    } else if (isConnPointReference(pointType, paramName)) {
                        // associatedClock and associatedReset hold point names on the same module
                        // rather than point objects, so the name is resolved on the internal
                        // point's module.
                        String internalPointName = internal.getValue(paramName, String.class);
                        internalValue = ElementUtils.getConnectionPoint(internal.getModule(), internalPointName);
                    } else {
                        continue;
                    }

                    // Example: the internal associatedClock is clk; clk is not exported but is fed
                    // through a clock bridge whose input in is exported; the border point then
                    // names in's border point.
                    IConnectionPoint origInternalValue = findOrigin(newBorderMap, internalValue);
                    // Typed parameters receive the border point object; name parameters receive
                    // its name, or null when there is none.
                    if (type == IConnectionPoint.class) {
                        IConnectionPoint externalValue = newBorderMap.get(origInternalValue);
                        border.setValue(paramName, externalValue);
                    } else {
                        IConnectionPoint extValue = newBorderMap.get(origInternalValue);
                        String extName = extValue != null ? extValue.getName() : null;
                        border.setValue(paramName, extName);
                    }
                }

                // For reset outputs, the internal associatedResetSinks names are translated to
                // border names. "none" is kept as is, and names with no exported origin are
                // dropped. Example: ["none","r0"], with r0 traced to border point rst, gives
                // ["none","rst"].
                boolean isResetStart = "reset".equals(pointType) && border.isStart();
                if (isResetStart) {
                    String[] internalDependencies = ElementUtils.getValueOrNull(internal, "associatedResetSinks", String[].class);
                    if (internalDependencies != null) {
                        List<String> borderDependencies = new ArrayList<String>();
                        for (String internalDep : internalDependencies) {
                            if ("none".equals(internalDep)) {
                                borderDependencies.add("none");
                            } else {
                                IConnectionPoint internalReset = ElementUtils.getConnectionPoint(internal.getModule(), internalDep);
                                if (internalReset != null) {
                                    IConnectionPoint origReset = findOrigin(newBorderMap, internalReset);
                                    IConnectionPoint extReset = newBorderMap.get(origReset);
                                    if (extReset != null) {
                                        borderDependencies.add(extReset.getName());
                                    }
                                }
                            }
                        }

                        border.setValue("associatedResetSinks", borderDependencies.toArray(new String[0]));
                    }
                }

                // Overrides from setBorderConnectionPointParameter are applied last, so they win
                // over copied and rewritten values. They are keyed by border name.
                if (Ensemble.this.borderConnectionPointParameters != null) {
                    Map<String, String> parameters = Ensemble.this.borderConnectionPointParameters.get(borderName);
                    if (parameters != null) {
                        for (Map.Entry<String, String> borderParamEntry : parameters.entrySet()) {
                            String key = borderParamEntry.getKey();
                            String value = borderParamEntry.getValue();
                            ElementUtils.setValueString(border, key, value);
                        }
                    }
                }
            }

            // When nothing is exported the map stays the empty map set above.
            if (!newBorderMap.isEmpty()) {
                internalToBorderMap = newBorderMap;
            }
        }

        /**
         * Only the parameter names associatedClock and associatedReset count as string references
         * to other points.
         */
        private boolean isConnPointReference(String pointType, String paramName) {
            if ("associatedClock".equals(paramName)) {
                return true;
            }

            if (paramName.equals("associatedReset")) {
                return true;
            }

            return false;
        }

        /**
         * Walks upstream from a point through the drivers in connsBySink, skipping points already
         * visited. It collects every exported point it reaches and returns the single origin, or
         * null.
         */
        private IConnectionPoint findOrigin(Map<IConnectionPoint, IMutableConnectionPoint> newBorderMap, IConnectionPoint sinkPoint) {
            // A point that is itself exported is its own origin.
            if (newBorderMap.containsKey(sinkPoint)) {
                return sinkPoint;
            }

            // The driver map is built only when a reference needs tracing.
            if (connsBySink == null) {
                makeConnectionsBySink(newBorderMap);
            }

            List<IConnectionPoint> exported = new ArrayList<IConnectionPoint>();
            Set<IConnectionPoint> internal = new LinkedHashSet<IConnectionPoint>();
            Set<IConnectionPoint> done = new HashSet<IConnectionPoint>();
            internal.add(sinkPoint);
            while (!internal.isEmpty()) {
                // The LinkedHashSet yields points in insertion order, so the traversal order is
                // fixed for a given system.
                IConnectionPoint point = internal.iterator().next();
                internal.remove(point);
                done.add(point);
                // A point with no recorded drivers ends that branch.
                Collection<IConnectionPoint> drivers = connsBySink.get(point);
                if (drivers == null) {
                    continue;
                }

                for(IConnectionPoint driver : drivers) {
                    if (done.contains(driver)) {
                        continue;
                    }

                    // Exported drivers are collected but not walked further; others are queued for
                    // walking.
                    if (newBorderMap.containsKey(driver)) {
                        exported.add(driver);
                    } else {
                        internal.add(driver);
                    }
                }
            }

            IConnectionPoint origin = null;
            int numberOfExports = exported.size();
            boolean isReset = sinkPoint != null && "reset".equals(sinkPoint.getType());
            // Exactly one exported origin is returned. Reset sinks may have several, for example
            // with a global reset bus, and then the first found is taken. Zero origins, or several
            // for a non-reset point, give null.
            if (numberOfExports == 1 || (numberOfExports > 1 && isReset)) {
                origin = exported.get(0);
            }

            return origin;
        }

        /**
         * Records for enabled modules which output passes through which input. An Avalon slave
         * maps its bridgesToMaster master to itself, a clock output maps to its
         * associatedDirectClock input, and a reset output maps to its associatedDirectReset input.
         * Each connection then adds the driving module's input as a driver of the connection's
         * end.
         */
        private void makeConnectionsBySink(Map<IConnectionPoint, IMutableConnectionPoint> borderMap) {
            Map<IConnectionPoint, IConnectionPoint> masterToSlave = new HashMap<IConnectionPoint, IConnectionPoint>();
            List<IConnectionPoint> resetStarts = new ArrayList<IConnectionPoint>();
            List<IConnectionPoint> resetEnds = new ArrayList<IConnectionPoint>();
            for (IModule module : getModules()) {
                for (IConnectionPoint point : Utilities.nonNull(module.getConnectionPoints())) {
                    try {
                        String type = point.getType();
                        boolean start = point.isStart();
                        // Only slave (non-start) Avalon points are checked for a bridge link.
                        if ("avalon".equals(type) && !start) {
                            IConnectionPoint master = point.getValue("bridgesToMaster", IConnectionPoint.class);
                            if (master != null) {
                                masterToSlave.put(master, point);
                            }
                        }

                        // Only clock outputs are recorded here, so a walk through a clock can only
                        // cross modules with a direct clock input.
                        if (ElementUtils.isClockConnectionPoint(point) && start) {
                            String sinkName = point.getValue("associatedDirectClock", String.class);
                            IConnectionPoint sink = ElementUtils.getConnectionPoint(module, sinkName);
                            if (sink != null) {
                                masterToSlave.put(point, sink);
                            }
                        }

                        // Every reset output and reset input is also listed, for the global reset
                        // bus step below.
                        if ("reset".equals(type)) {
                            if (start) {
                                resetStarts.add(point);
                                String sinkName = point.getValue("associatedDirectReset", String.class);
                                IConnectionPoint sink = ElementUtils.getConnectionPoint(module, sinkName);
                                if (sink != null) {
                                    masterToSlave.put(point, sink);
                                }
                            } else {
                                resetEnds.add(point);
                            }
                        }
                    }
                    catch (Exception e) {
                        // Ignore
                    }
                }
            }

            // Built new, so each builder sees the connections as they are now.
            connsBySink = new LinkedHashMap<IConnectionPoint, Collection<IConnectionPoint>>();
            for (IConnection conn : getConnections()) {
                IConnectionPoint start = conn.getStart();
                IConnectionPoint end = conn.getEnd();
                if (start != null && end != null) {
                    // Connections whose start is not a pass-through output add no driver, so only
                    // paths through bridges are traced.
                    IConnectionPoint drivenFrom = masterToSlave.get(start);
                    if (drivenFrom == null)
                        continue;

                    Collection<IConnectionPoint> drivers = getDriversList(end);
                    drivers.add(drivenFrom);
                }
            }

            // Uses getGlobalResetBus as read at build time.
            if (getGlobalResetBus()) {
                // With a global reset bus every reset sink is driven by every bridged reset source
                for (IConnectionPoint resetEnd : resetEnds) {
                    final Collection<IConnectionPoint> drivers = getDriversList(resetEnd);
                    for (IConnectionPoint resetStart : resetStarts) {
                        IConnectionPoint resetStartBridgedFrom = masterToSlave.get(resetStart);
                        if (resetStartBridgedFrom != null && !drivers.contains(resetStartBridgedFrom)) {
                            drivers.add(resetStartBridgedFrom);
                        }
                    }
                }
            }
        }

        /**
         * Creates and stores an empty driver list on first use for a sink.
         */
        private Collection<IConnectionPoint> getDriversList(IConnectionPoint end) {
            Collection<IConnectionPoint> drivers = connsBySink.get(end);
            if (drivers == null) {
                drivers = new ArrayList<IConnectionPoint>();
                connsBySink.put(end, drivers);
            }

            return drivers;
        }
    }

    /**
     * Clones a point, removes its ports and marks bean points as PTF-visible.
     */
    private static IMutableConnectionPoint cloneConnectionPointNoPorts(IConnectionPoint point) {
        IMutableConnectionPoint copy = ElementUtils.cloneConnectionPoint(point);
        // Remove all the ports
        Collection<IPort> ports = copy.getPorts();
        for (IPort port : ports) {
            copy.removePort(port);
        }

        // Only bean connection points have the visibility flag to set.
        if (copy instanceof BeanConnectionPoint) {
            ((BeanConnectionPoint) copy).setVisibleInPtf(true);
        }

        return copy;
    }

    /**
     * Returns null for a null point or name. The clone copies the string values of non-derived
     * parameters and takes the border name. It then gets one new port per role, named by
     * getBorderPortName or by the emulated name, with no fragment list.
     */
    private IMutableConnectionPoint makeBorderConnectionPoint(IConnectionPoint orig, String name, IMessageLogger logger) {
        if (orig == null || name == null) {
            return null;
        }

        // The ports are rebuilt below from the role map.
        IMutableConnectionPoint cp = cloneConnectionPointNoPorts(orig);
        cp.setModule(this);
        // A null descriptor collection is treated as empty.
        Collection<IParameterDescriptor> params = Utilities.nonNull((Collection) orig.getParameterDescriptors());
        for (IParameterDescriptor<?> pd : params) {
            // Derived values are skipped; only values the user set are copied.
            if (pd.isDerived()) {
                continue;
            }

            String parameterName = pd.getName();
            cp.setValueString(parameterName, orig.getValueString(pd.getName()));
        }

        cp.setName(name);
        // One port per role, so several internal ports sharing a role yield one border port.
        Map<String, IPort> uniqueRoleMap = EnsembleUtils.getPortsByRole(orig);
        Map<IPort, String> emulatedSopcPortNames = null;
        if (sopcBorderPoints) {
            // Emulated names are computed from whether the system has exactly one reset source in
            // total.
            boolean singleResetSourceSystem = 1 == countResetSources();
            emulatedSopcPortNames = EnsembleUtils.emulatedSopcBuilderClassicPortNames(uniqueRoleMap.values(), singleResetSourceSystem);
        }

        for (Map.Entry<String, IPort> entry : uniqueRoleMap.entrySet()) {
            String role = entry.getKey();
            IPort origPort = entry.getValue();
            String borderPortName = getBorderPortName(name, origPort);
            // A blank emulated name keeps the name from getBorderPortName.
            if (emulatedSopcPortNames != null) {
                String emulatedName = emulatedSopcPortNames.get(origPort);
                if (AltString.aintBlank(emulatedName)) {
                    borderPortName = emulatedName;
                }
            }

            Port port = Port.create(origPort);
            // The copied port gets no fragment list.
            port.setFragmentList(null);
            // With keepBorderPortNames the port keeps the internal name from Port.create.
            if (!keepBorderPortNames) {
                port.setName(borderPortName);
            }

            port.setRole(role);
            cp.addPort(port);
        }
        return cp;
    }

    /**
     * Counts enabled modules of the reset-bridge or clock-source kind. Example: one clock source
     * and two reset bridges give 3.
     */
    protected int countResetSources() {
        int resetBridges = 0;
        int clockSources = 0;
        for (IModule component : this.getModules()) {
            if (resetBridge.equals(component.getElementClass().getName()))
                resetBridges++;
            if (clockSource.equals(component.getElementClass().getName()))
                clockSources++;
        }

        return clockSources + resetBridges;
    }

    /**
     * Rebuilds if dirty, then maps each internal point to this module's public connection point
     * that has the same name as its border point. The value is null when no public point has that
     * name.
     */
    @Override
    public synchronized Map<IConnectionPoint, IConnectionPoint> getBorderConnectionPointMap() {
        buildBorderPoints(null);
        Map<IConnectionPoint, IConnectionPoint> result = new LinkedHashMap<IConnectionPoint, IConnectionPoint>();
        Map<String, IConnectionPoint> publicPoints = new LinkedHashMap<String, IConnectionPoint>();
        // If several public points share a name, the later one wins.
        for (IConnectionPoint publicPoint : getConnectionPoints()) {
            publicPoints.put(publicPoint.getName(), publicPoint);
        }

        Set<Map.Entry<IConnectionPoint, IMutableConnectionPoint>> entrySet = internalToBorderMap.entrySet();
        for (Map.Entry<IConnectionPoint, IMutableConnectionPoint> entry : entrySet) {
            IMutableConnectionPoint borderPoint = entry.getValue();
            IConnectionPoint internalPoint = entry.getKey();
            String borderPointName = borderPoint.getName();
            // The match is by name only, so the public point object may differ from the border
            // clone itself.
            IConnectionPoint publicBorderPoint = publicPoints.get(borderPointName);
            result.put(internalPoint, publicBorderPoint);
        }

        return result;
    }

    @BeanElementAnnotation.NotAParameter
    public IModule getBorderModule() {
        return borderModule;
    }

    /**
     * Rejects null. Border points that already exist keep their current module until the next
     * rebuild.
     */
    @BeanElementAnnotation.NotAParameter
    public void setBorderModule(IModule borderModule) {
        if (borderModule == null) {
            throw new NullPointerException("Border module may not be null");
        }

        this.borderModule = borderModule;
    }

    /**
     * Marks the border dirty and fires only when the value actually changes.
     */
    @BeanElementAnnotation.NotAParameter
    public void setKeepBorderPortNames(boolean keepNames) {
        boolean oldKeepNames = keepBorderPortNames;
        this.keepBorderPortNames = keepNames;
        if (oldKeepNames != keepNames) {
            borderDirty = true;
            fireChangeEvent(CHANGE_EVT_BORDER_CONNECTION_POINTS, null, null);
        }
    }

    @BeanElementAnnotation.NotAParameter
    public boolean isKeepBorderPortNames() {
        return keepBorderPortNames;
    }

    /**
     * One error if there is more than one enabled module or any enabled connection.
     */
    private void validateSingleModuleSystem(IMessageLogger logger) {
        List<IModule> modules = getModules();
        List<IConnection> conns = getConnections();
        if (modules.size() > 1 || !conns.isEmpty()) {
            MessageUtils.errorF(logger, this, EMessageID.ValidationRelated, EnsembleMessages.NOT_SINGLE_MODULE_SYSTEM);
        }
    }

    /**
     * The legal values for deviceFamily become every family enum constant that DeviceFamily has
     * details for, each shown by its display name. Constants without details are left out.
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public void customizeParameterDescriptors(Map<String, ParameterDescriptor> parameterDescriptorMap) {
        ParameterDescriptor pd = parameterDescriptorMap.get(Ensemble.PARAM_DEVICE_FAMILY);
        List<ParameterDescriptor.Range> ranges = new ArrayList<ParameterDescriptor.Range>();
        for (IDeviceFamily.EDeviceFamily d : IDeviceFamily.EDeviceFamily.class.getEnumConstants()) {
            IDeviceFamily dDetails = DeviceFamily.getDeviceFamily(d);
            if (dDetails != null) {
                String displayName = dDetails.getDisplayName();
                ParameterDescriptor.Range range = new ParameterDescriptor.Range(d, displayName);
                ranges.add(range);
            }
        }

        pd.setLegalRanges(ranges);
    }

    /**
     * Returns a new copy on each call, carrying the current system name, type IElementClass and
     * subtype IModule. Returns null if no card was set.
     */
    public ICatalogCard2 getCatalogCard() {
        CatalogCard result = null;
        if (catalogCard != null) {
            result = CatalogCard.create(catalogCard);
            result.setName(getName());
            result.setType(IElementClass.class);
            result.setSubtype(IModule.class);
        }

        return result;
    }

    /**
     * Stores a copy of the card; null clears it. A name on the card renames this system.
     */
    public void setCatalogCardContents(ICatalogCard card) {
        CatalogCard cardToSet = null;
        if (card != null) {
            cardToSet = CatalogCard.create(card);
            String nameFromCard = cardToSet.getName();
            if (nameFromCard != null) {
                setName(nameFromCard);
            }

            IVersion version = cardToSet.getVersion();
            if (version == null) {
                // A card without a version is given version 0.0.
                cardToSet.setVersion(Version.create("0.0"));
            }
        }

        this.catalogCard = cardToSet;
    }

    /**
     * SOPC turns on the emulated address, bridge, pipelining and clock-domain checks in
     * validateSelf. QSYS turns on the check against modules that carry an instancePTF parameter.
     */
    public static enum EFabricMode {
        SOPC,
        QSYS
    }

    public EFabricMode getFabricMode() {
        return fabricMode;
    }

    /**
     * The hdlLanguage parameter is editable only in SOPC mode. This setter is not synchronized,
     * unlike most of the other setters.
     */
    @BeanElementAnnotation.Visible(false)
    public void setFabricMode(EFabricMode fabricMode) {
        getParameterDescriptor(PARAM_HDL_LANGUAGE).setEnabled(fabricMode == EFabricMode.SOPC);
        EFabricMode old = this.fabricMode;
        this.fabricMode = fabricMode;
        fireChangeEvent(PARAM_FABRIC_MODE, old, this.fabricMode);
    }

    /**
     * Read by BorderPointBuilder, which then makes every reset sink driven by every bridged reset
     * source.
     */
    @BeanElementAnnotation.DisplayName("Global Reset")
    public void setGlobalResetBus(boolean b) {
        boolean old = globalResetBus;
        globalResetBus = b;
        fireChangeEvent(PARAM_GLOBAL_RESET_BUS, old, globalResetBus);
    }

    public boolean getGlobalResetBus() {
        return globalResetBus;
    }

    /**
     * Marks the border dirty and fires only on a real change. The value picks emulated or explicit
     * exports on the next build.
     */
    @BeanElementAnnotation.DisplayName("Use SOPC Builder Port Naming")
    public void setSopcBorderPoints(boolean sopcBorderPoints) {
        boolean old = this.sopcBorderPoints;
        this.sopcBorderPoints = sopcBorderPoints;
        if (old != this.sopcBorderPoints ) {
            borderDirty = true;
            fireChangeEvent(PARAM_SOPC_BORDER_POINTS, old, this.sopcBorderPoints);
        }
    }

    public boolean getSopcBorderPoints() {
        return sopcBorderPoints;
    }

    /**
     * Stored only; no change event fires.
     */
    @BeanElementAnnotation.NotAParameter
    public void setDevice(String device) {
        this.device = device;
    }

    @BeanElementAnnotation.NotAParameter
    public String getDevice() {
        return device;
    }

    /**
     * Two-level map from border name to parameter name to value, created on first use and applied
     * at the end of each build.
     */
    private Map2<String, String, String> borderConnectionPointParameters = null;
    public void setBorderConnectionPointParameter(String connectionPoint, String parameter, String value) {
        if (borderConnectionPointParameters == null) {
            borderConnectionPointParameters = new Map2<String, String, String>();
        }

        borderConnectionPointParameters.put(connectionPoint, parameter, value);
    }

    /**
     * toString gives display text from StringResource instead of the constant name.
     */
    public enum EClockAdapter {
        HANDSHAKE,
        FIFO,
        AUTO;

        @Override
        public String toString() {
            return StringResource.getResourceString(this);
        }
    }

    /**
     * Fires a change carrying old and new adapter types.
     */
    @BeanElementAnnotation.DisplayName("Clock Crossing Adapter Type")
    public void setClockCrossingAdapter(EClockAdapter clockCrossingAdapterType) {
        EClockAdapter old = this.clockCrossingAdapter;
        this.clockCrossingAdapter = clockCrossingAdapterType;
        fireChangeEvent(PARAM_CLOCK_CROSSING_ADAPTER, old, clockCrossingAdapter);
    }

    public EClockAdapter getClockCrossingAdapter() {
        return clockCrossingAdapter;
    }

    /**
     * The annotation offers 0 to 4 with a default of 0; the setter itself accepts any int.
     */
    @BeanElementAnnotation.DisplayName("Max Additional Latency")
    @BeanElementAnnotation.IntChoice(choices = {0, 1, 2, 3, 4}, dflt = 0)
    public void setMaxAdditionalLatency(int maxAdditionalLatency) {
        int old = this.maxAdditionalLatency;
        this.maxAdditionalLatency = maxAdditionalLatency;
        fireChangeEvent(PARAM_MAX_ADDITIONAL_LATENCY, old, this.maxAdditionalLatency);
    }

    public int getMaxAdditionalLatency() {
        return maxAdditionalLatency;
    }

    /**
     * Declaration initializers: HANDSHAKE and 0 are the starting values, since init does not
     * assign these two fields.
     */
    private EClockAdapter clockCrossingAdapter = EClockAdapter.HANDSHAKE;
    private int maxAdditionalLatency = 0;
}

/*
 * Fills in system-info parameters of modules from the surrounding ensemble and validates elements
 * against it. validateAll marks every element as not done, then validateOneAgainstSystem handles
 * each one recursively. It validates the element's dependencies first, detects dependency loops
 * through the in-progress set, and calls validateWithParent. It then computes each system-info
 * parameter by dispatching on its type and converts the result to the parameter's Java type. The
 * getters share caches built lazily from the ensemble's connections on first use and not rebuilt
 * afterwards. validateAllElements is a separate pass that runs per-element and
 * per-connection-point validation with flags chosen by fabric mode.
 */
package com.torrazo.sopcmodel.ensemble;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.elementext.IValidateWithFlags;
import com.torrazo.entityinterfaces.etcprivate.IModuleGenerateInline;
import com.torrazo.entityinterfaces.etcprivate.IModuleGetDirectConstants;
import com.torrazo.entityinterfaces.etcprivate.moduleext.simulation.IModuleGetDirectPaths;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily;
import com.torrazo.entityinterfaces.moduleext.IDeviceFamily.EDeviceFeature;
import com.torrazo.entityinterfaces.moduleext.IElementValidateWithParent;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;
import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets2;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo.ESystemInfoType;
import com.torrazo.sopcmodel.avalon.AvalonConnectionBase;
import com.torrazo.sopcmodel.avalon.AvalonMasterConnectionPointBase;
import com.torrazo.sopcmodel.avalon.AvalonSlaveConnectionPoint;
import com.torrazo.sopcmodel.avalon.AvalonSlaveConnectionPointBase;
import com.torrazo.sopcmodel.custominstruction.CustomInstruction;
import com.torrazo.sopcmodel.custominstruction.CustomInstructionConnection;
import com.torrazo.sopcmodel.custominstruction.CustomInstructionSlaveConnectionPoint;
import com.torrazo.sopcmodel.ensemble.Ensemble.EFabricMode;
import com.torrazo.sopcmodel.ensemble.EnsembleWalker.ElementInfo;
import com.torrazo.sopcmodel.extensions.IElementClassExtInstantiateInSystem;
import com.torrazo.sopcmodel.internal.util.Misc;
import com.torrazo.sopcmodel.interrupt.InterruptConnection;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.MessageUtils;
import com.torrazo.sopcmodel.util.SOPCModelError;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Utilities;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeXML;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Manage fixup and validation of the system
 */
class EnsembleSystemPropagator
{

    /**
     * The system being worked on; the source of every element, connection, connection point and
     * border module used below.
     */
    private final Ensemble ensemble;
    /**
     * Receives every message; setCurrentPerp ties messages to the element being validated and is
     * reset to null afterwards.
     */
    private final Ensemble.FixAndForwardLogger flogger;

    /**
     * Only stores its arguments; the connection maps, domain maps and walker are built on demand
     * by the getters.
     */
    EnsembleSystemPropagator(Ensemble ensemble, Ensemble.FixAndForwardLogger flogger)
    {
        this.ensemble = ensemble;
        this.flogger = flogger;
    }

    /**
     * Record whether validation against the system has succeeded so far
     */
    private boolean ok = true;
    /**
     * True means the element has been fully processed. validateAll seeds false for each element
     * and true for the ensemble, so a dependency that names the ensemble itself is skipped.
     * Elements missing from the map are still processed.
     */
    Map<IElement, Boolean> didVal = new HashMap<IElement, Boolean>();
    /**
     * Elements whose validation is in progress on the current recursion path; meeting one of them
     * again means a dependency loop.
     */
    Set<IElement> doingVal = new HashSet<IElement>();

    /**
     * @return true if validation succeeded
     */
    boolean validateAll()
    {
        // Seeded before any validation so that recursive calls made through dependencies can tell
        // finished elements apart.
        List<IElement> elements = ensemble.getElements(IElement.class);
        // init
        for (IElement e : elements)
        {
            didVal.put(e, false);
        }
        // The ensemble is not in its own element list, but it may be returned as a dependency.
        didVal.put(ensemble, true);


        // Elements reached earlier as someone's dependency are skipped here through didVal, so
        // each element's work runs once.
        for (IElement e : elements)
        {
            validateOneAgainstSystem(e);
        }
        // ok is a field that is never reset to true, so a loop, exception or failed
        // validateWithParent from any element, or from an earlier call, makes this false.
        return ok;
    }

    /**
     * Processes one element only after its dependencies, so that parameter values read by
     * validateWithParent are already propagated. Elements with neither the validate-with-parent
     * extension nor system-info parameters are left alone and not marked as done.
     */
    public void validateOneAgainstSystem(IElement element)
    {
        // A null element is reported through SOPCModelError.toss instead of being skipped.
        if (element == null)
        {
            SOPCModelError.toss("null");
        }
        Boolean did = didVal.get(element);
        if (did != null && did == true)
        {
            return; // already did this one
        }
        IElementValidateWithParent vwp = element.getExtension(IElementValidateWithParent.class);
        List<IParameterDescriptor<?>> siParams = findSystemInfoParams(element);
        // doesn't implement the validation interface OR
        // is not a module with system information type parameters
        if (vwp == null && siParams.isEmpty())
        {
            return;
        }

        // Re-entry on the current path means a cycle. The message names every element in doingVal,
        // which can include path elements outside the cycle itself, each as its class name plus
        // the quoted name for modules. This call then returns without marking the element done.
        if (doingVal.contains(element))
        {
            String troubleMakers = null;
            for (IElement troubleMaker : doingVal)
            {
                String troublingModuleName = troubleMaker.getClass().getName();
                if (troubleMaker instanceof IModule)
                {
                    // add the quoted module name to the message
                    troublingModuleName += " " + AltString.quote(((IModule) troubleMaker).getName());
                }
                if (troubleMakers == null)
                {
                    troubleMakers = troublingModuleName;
                } else
                {
                    troubleMakers += ", " + troublingModuleName;
                }
            }
            MessageUtils.warningF(flogger, ensemble, EMessageID.Other, EnsembleMessages.DEPENDENCY_LOOP, troubleMakers);
            ok = false;
            return;
        }
        // Added before recursing into dependencies so that a dependency leading back here hits the
        // loop check above.
        doingVal.add(element);

        if (vwp != null)
        {

            // validate dependencies first
            Collection<IElement> dependenciesM = null;
            // A failure in getDependencies is logged and clears ok, but validation continues with
            // an empty dependency list.
            try
            {
                dependenciesM = vwp.getDependencies(ensemble);
            } catch (Throwable t)
            {
                validationExceptionTrouble(flogger, element, t);
                ok = false;
            }
            // Nulls and duplicates are dropped while keeping first-seen order; this list is both
            // the recursion order and what validateWithParent receives.
            Vector<IElement> dependencies = new Vector<IElement>();
            if (dependenciesM != null)
            {
                for (IElement e : dependenciesM)
                {
                    if (e == null)
                    {
                        continue;
                    }
                    if (!dependencies.contains(e))
                    {
                        dependencies.add(e);
                    }
                }
            }

            // Dependencies are finished first so their system-info parameters hold computed values
            // when this element validates against them.
            for (IElement e : dependencies)
            {
                validateOneAgainstSystem(e);
            }
            try
            {
                // The perp is cleared after the try block, whether or not validateWithParent
                // throws.
                flogger.setCurrentPerp(element);
                // The &= keeps ok false once any element has failed.
                ok &= vwp.validateWithParent(dependencies, flogger);
            } catch (Throwable t)
            {
                validationExceptionTrouble(flogger, element, t);
                ok = false;
            }
            flogger.setCurrentPerp(null);
        }

        if (element instanceof IModule)
        {
            IModule module = (IModule) element;

            // Each parameter is computed and set independently; an unknown type or a failed lookup
            // only affects that one parameter.
            for (IParameterDescriptor<?> param : siParams)
            {
                ESystemInfoType siType = ElementUtils.getSystemInfoType(param); // parameter exists since we found it
                if (siType == null)
                {
                    continue;   // should be unreachable
                }
                // The upgraded type is what the conversion below compares against, so primitive
                // and wrapper declarations are treated alike.
                Class<?> paramType = param.getType();
                paramType = Misc.upgradePrimitiveType(paramType);
                // A type mismatch only logs a warning here; the value computed below then fails
                // the class check and the parameter gets its default.
                validateSystemInfoType(flogger, module, param);
                // The argument is usually a connection point name on this module, or a name
                // pattern for the XML-producing lookups.
                String siArg = ElementUtils.getSystemInfoArg(param);
                Object value = null;
                switch (siType)
                {
                    case DEVICE_FAMILY:
                        value = getDeviceFamily();
                        break;
                    case DEVICE_FEATURES:
                        value = getDeviceFeatures();
                        break;
                    case DEVICE:
                        value = getDevice();
                        break;
                    case CLOCK_RATE:
                        // The parameter type is passed so that the rate can be clamped for Integer
                        // parameters before conversion.
                        value = getClockRate(module, siArg, paramType);
                        break;
                    case CLOCK_DOMAIN:
                    // Both domain kinds share one getter; siType chooses the cached DomainMap and
                    // whether the source must be of clock type.
                    case RESET_DOMAIN:
                        value = getClockDomain(module, siArg, siType);
                        break;
                    case CLOCK_RESET_INFO:
                        value = getClockResetInfo(module, siArg);
                        break;
                    case ADDRESS_WIDTH:
                        value = getAddressWidth(module, siArg);
                        break;
                    case ADDRESS_MAP:
                        value = getAddressMap(module, siArg);
                        break;
                    case MAX_SLAVE_DATA_WIDTH:
                        value = getMaxSlaveDataWidth(module, siArg);
                        break;
                    case INTERRUPTS_USED:
                        value = getInterruptsUsed(module, siArg);
                        break;
                    case TRISTATECONDUIT_MASTERS:
                        value = getTristateConduitMasters(module, siArg);
                        break;
                    case CUSTOM_INSTRUCTION_SLAVES:
                        value = getCustomInstructionSlaveInfos(module, siArg);
                        break;
                    case GENERATION_ID:
                        value = getGenerationId();
                        break;
                    default:
                        // The continue skips setValue, so the parameter keeps its current value.
                        continue;   // should be unreachable
                }

                // We've got the calculated value, convert to what the parameter wants
                if (value instanceof Integer)
                {
                    // Widens or stringifies an Integer result; for example 12 becomes 12L for a
                    // Long parameter or "12" for a String parameter.
                    int v = (Integer)value;
                    if (paramType == Long.class)
                    {
                        value = Long.valueOf(v);
                    } else if (paramType == BigInteger.class)
                    {
                        value = BigInteger.valueOf(v);
                    } else if (paramType == String.class)
                    {
                        value = Integer.toString(v);
                    }
                } else if (value instanceof Long)
                {
                    // Converts a Long result to the parameter's type; for a Boolean parameter the
                    // Long is kept and falls to the default below.
                    long v = (Long)value;
                    if (paramType == Integer.class)
                    {
                        // Keeps only the low 32 bits; 0x1_0000_0005L becomes 5 and 0xFFFFFFFFL
                        // becomes -1.
                        value = Integer.valueOf((int)(0xFFFFFFFFL & v));
                    } else if (paramType == BigInteger.class)
                    {
                        value = BigInteger.valueOf(v);
                    } else if (paramType == String.class)
                    {
                        value = Long.toString(v);
                    }
                } else if (value instanceof BigInteger)
                {
                    BigInteger v = (BigInteger)value;
                    if (paramType == Integer.class)
                    {
                        // The same low-32-bit truncation as for Long, applied after longValue, so
                        // BigInteger bit masks wider than 32 bits lose their upper interrupts.
                        value = Integer.valueOf((int)(0xFFFFFFFFL & v.longValue()));
                    } else if (paramType == Long.class)
                    {
                        value = Long.valueOf(v.longValue());
                    } else if (paramType == String.class)
                    {
                        value = v.toString();
                    }
                }
                // default behavior when value is null
                if (value == null)
                {
                    // A lookup that found nothing, such as an unconnected clock, resets the
                    // parameter to its declared default instead of leaving an old value.
                    value = param.getDefaultValue();
                } // default behavior when wrong type
                else if (!value.getClass().equals(paramType))
                {
                    // Catches both unconvertible results, such as a String for an Integer
                    // parameter, and parameters declared with a type the getter does not produce.
                    value = param.getDefaultValue();
                }
                element.setValue(param.getName(), value);
            }
        }

        // Reached only when no loop was detected for this element; then the element counts as done
        // for later lookups.
        doingVal.remove(element);
        didVal.put(element, true);
    }

    /**
     * Builds an XML string with one slave entry per custom-instruction connection whose start
     * point has the given name and belongs to the given module. With no matches the result is the
     * bare top element.
     */
    private String getCustomInstructionSlaveInfos(IModule module, String customInstructionMasterName)
    {
        AltNode infoA = new AltNode(CISI_TOP_ELEMENT);
        AltNode.Builder b = new AltNode.Builder(infoA);

        for (IConnection co : ensemble.getConnections())
        {
            IConnectionPoint coStart = co.getStart();
            IConnectionPoint coEnd = co.getEnd();
            // Connections with a missing end cannot be described and are skipped.
            if (coStart == null || coEnd == null) {
                continue;
            }

            String coStartName = coStart.getName();
            if (
                AltString.equals(co.getType(), "nios_custom_instruction") &&
                coStart.getModule() == module &&
                AltString.equals(coStartName, customInstructionMasterName) &&
                AltString.equals(coEnd.getType(), "nios_custom_instruction")
            )
            {
                // These casts depend on the type strings above identifying the custom-instruction
                // connection and slave classes.
                CustomInstructionConnection cico = (CustomInstructionConnection)co;
                CustomInstructionSlaveConnectionPoint ciCoEnd = (CustomInstructionSlaveConnectionPoint) coEnd;
                long baseAddress = cico.getBaseAddress();
                int addressWidth = ciCoEnd.getAddressWidth();
                // calculate address span from address width
                long addressSpan = 1L << addressWidth;
                // get name
                String name = cico.getCIName();
                // get clock cycle type
                CustomInstruction.ClockCycleType clockCycleTypeE = ciCoEnd.getClockCycleType();
                // The span is 2 to the address width, so a width of 3 gives a span of 8. A missing
                // clock cycle type is written as an empty string.
                String clockCycleType = clockCycleTypeE!=null?clockCycleTypeE.name():"";

                // Each slave is written as name, base address, span and clock cycle type, in the
                // order the ensemble returns connections.
                b.beginSection(CISI_SLAVE_ELEMENT);
                b.addAssignment(CISI_NAME_ATTR, name);
                b.addAssignment(CISI_ADDR_ATTR, baseAddress);
                b.addAssignment(CISI_SPAN_ATTR, addressSpan);
                b.addAssignment(CISI_TYPE_ATTR, clockCycleType);
                b.endSection();
            }
        }

        // Flattened to one line so the string can be stored as a parameter value.
        return altNodeToTidyXml(infoA);
    }

    /**
     * Element and attribute names of the custom-instruction slave XML; they are package-visible,
     * unlike the private name sets below.
     */
    static final String CISI_TOP_ELEMENT = "info";
    final static String CISI_SLAVE_ELEMENT = "slave";
    final static String CISI_NAME_ATTR = "name";
    final static String CISI_ADDR_ATTR = "baseAddress";
    final static String CISI_SPAN_ATTR = "addressSpan";
    final static String CISI_TYPE_ATTR = "clockCycleType";

    /**
     * Does parameter type match system info type. Logs a warning if not.
     */
    protected static void validateSystemInfoType(IMessageLogger logger, IModule module, IParameterDescriptor<?> param)
    {
        // Parameters without a system-info type have nothing to check.
        ESystemInfoType siType = ElementUtils.getSystemInfoType(param);
        if (siType == null)
        {
            return;
        }

        Class<?> paramType = param.getType();
        paramType = Misc.upgradePrimitiveType(paramType);

        // The allowed Java types come from the system-info type itself, so, for example, a rate
        // parameter declared as String is reported unless String is listed.
        List<Class<?>> allowedJavaTypes = siType.getTypes();
        if (!allowedJavaTypes.contains(paramType))
        {
            String siTypeS = siType.name();
            List<String> typeNames = new ArrayList<String>();
            for (Class<?> x : allowedJavaTypes)
            {
                typeNames.add(x.getSimpleName());
            }
            // Builds the expected-type text, for example "Integer or Long" for a two-entry list.
            String requiredJavaTypeS = AltString.join(typeNames, " or ");

            String paramName = param.getName();
            String paramTypeS = paramType.getSimpleName();

            // Identifies the parameter as "name:TYPE" in the warning.
            String nameAndSystemInfoType = paramName + ":" + siTypeS;
            IElementClass<?> ec = module.getElementClass();
            // A module without an element class is named with an empty string.
            String ecName = (ec == null) ? "" : ec.getName();

            MessageUtils.warningF(logger, module, EMessageID.ValidationRelated, EnsembleMessages.SYSTEM_INFO_TYPE_WRONG,
                    ecName, nameAndSystemInfoType, requiredJavaTypeS, paramTypeS);
        }
    }

    /**
     * Lists a module's parameters that carry a system-info type, in descriptor order. Non-modules
     * and modules without any get an empty list.
     */
    private static List<IParameterDescriptor<?>> findSystemInfoParams(IElement element)
    {
        if (element instanceof IModule)
        {
            IModule module = (IModule) element;
            List<IParameterDescriptor<?>> siParams = new ArrayList<IParameterDescriptor<?>>();
            for (IParameterDescriptor<?> param : module.getParameterDescriptors())
            {
                ESystemInfoType siType = ElementUtils.getSystemInfoType(param);
                if (siType != null)
                {
                    siParams.add(param);
                }
            }
            if (!siParams.isEmpty())
            {
                return siParams;
            }
        }
        return Collections.emptyList();
    }


    /**
     * The ensemble's generation id, returned unchanged as an Integer.
     */
    private int getGenerationId()
    {
        return ensemble.getGenerationId();
    }

    private String getDeviceFamily()
    {
        String result = null;
        // An unknown family name gives null, which makes the parameter fall back to its default.
        IDeviceFamily family = DeviceFamily.getDeviceFamily(ensemble.getDeviceFamily());
        if (family != null)
        {
            result = family.getDisplayName();
        }
        return result;
    }

    private String getDevice()
    {
        // The device string as stored on the ensemble; null is handled by the default fallback.
        return ensemble.getDevice();
    }

    /**
     * Produces "NAME 1 NAME 0 ..." with one pair for every feature constant, in enum declaration
     * order, where 1 means the family supports it. An unknown family gives null.
     */
    private String getDeviceFeatures()
    {
        IDeviceFamily family = DeviceFamily.getDeviceFamily(ensemble.getDeviceFamily());
        if (family == null)
        {
            return null;
        }
        StringBuffer result = new StringBuffer();
        // Copied into an EnumSet for constant-time membership tests while iterating all constants.
        Set<EDeviceFeature> features = EnumSet.noneOf(EDeviceFeature.class);
        features.addAll(family.getFeatures());

        for ( EDeviceFeature feature : EDeviceFeature.values() )
        {
            result.append(String.format("%s %d ", feature.name(), features.contains(feature) ? 1 : 0));
        }
        // trim removes the trailing space left by the format string.
        return result.toString().trim();
    }

    /**
     * Resolves the module's clock sink to its single clock-type driver, then reads that driver's
     * rate.
     */
    private Long getClockRate(IModule module, String connectionPointName, Class<?> paramType)
    {
        IConnectionPoint source = findClockSource(module, connectionPointName, true);
        return getClockRate(source, paramType);
    }

    /**
     * Returns null only for a null source; otherwise it returns 0 when the rate is unknown. For
     * example, a driving clock output with clockRateKnown false yields 0.
     */
    private Long getClockRate(IConnectionPoint source, Class<?> paramType)
    {
        if (source == null)
        {
            return null;
        }
        long value = 0;
        // Only clock-type start points, meaning real clock outputs, carry the clockRate parameter
        // read here.
        if (source.getType().equals("clock") && source.isStart())
        {
            // The driving module is validated first because its own system-info parameters may
            // determine its output rate, which is a dependency not named by getDependencies.
            IModule driverModule = source.getModule();
            if (driverModule != null)
            {
                // validate it if we haven't already, since we've got a dependency
                validateOneAgainstSystem(driverModule);
                // get the newest version of the connection point
                source = ensemble.getConnectionPoint(driverModule, source.getName());
            }
            // The rate is read only when the driver declares it known; otherwise value stays 0.
            if (getBoolean(source, "clockRateKnown"))
            {
                value = getLong(source, "clockRate", 0);
            }
        }
        // Special case: border clock with valid system info parameter
        if (source != null && source.getType().equals("clock") && !source.isStart())
        {
            // A clock driver that is not a start point is a border export added by
            // getMastersForSlave; its rate comes from the border module's CLOCK_RATE system-info
            // parameter of the same name.
            Long rate = null;
            IModule bm = ensemble.getBorderModule();
            if (bm != null)
            {
                rate = ElementUtils.findSystemInfoValueLong(bm, ESystemInfoType.CLOCK_RATE, source.getName());
            }
            // Only a positive border rate replaces value, so an unset or zero rate there leaves 0.
            if (rate != null && rate > 0)
            {
                value = rate;
            }
        }
        // Integer parameters get the clamped value so that the Long-to-Integer masking later
        // cannot wrap; 3000000000 becomes 2147483647.
        if (paramType == Integer.class)
        {
            if (value > Integer.MAX_VALUE)
            {
                value = Integer.MAX_VALUE;
            }
        }
        return value;
    }

    /**
     * Find the clock source if we have one. clockOnly limits to something declared as clock type.
     */
    private IConnectionPoint findClockSource(IModule module, String connectionPointName, boolean clockOnly)
    {
        // A module with no connection point of that name yields no source.
        IConnectionPoint clockEnd = ensemble.getConnectionPoint(module, connectionPointName);
        if (clockEnd == null)
        {
            return null;
        }

        // Only an unambiguous driver counts; a sink with zero or several drivers gives null.
        IConnectionPoint source = getClockMasterForSlave(clockEnd);
        // With clockOnly set, a driver of any other type, such as a reset, yields null.
        if (source != null && clockOnly)
        {
            if ( !"clock".equals(source.getType()) )
            {
                return null;
            }
        }
        return source;
    }

    /**
     * For RESET_DOMAIN the driver type is not filtered here; DomainMap only numbers clock and
     * reset sources, so any other driver gets null.
     */
    private Integer getClockDomain(IModule module, String connectionPointName, ESystemInfoType siType)
    {
        IConnectionPoint source = findClockSource(module, connectionPointName, siType == ESystemInfoType.CLOCK_DOMAIN);
        return getClockDomain(source, siType);
    }

    private Integer getClockDomain(IConnectionPoint source, ESystemInfoType siType)
    {
        if (source == null)
        {
            return null;
        }

        // One DomainMap per system-info type is built on first request and reused for the rest of
        // this propagator's life.
        if (domainMaps == null)
        {
            domainMaps = new EnumMap<ESystemInfoType, DomainMap>(ESystemInfoType.class);
        }

        DomainMap dm = domainMaps.get(siType);
        if (dm == null)
        {
            // The return value is ignored; the call only makes sure slaveDriverMap is built,
            // because DomainMap reads that field directly.
            getMastersForSlave(source);
            dm = new DomainMap(ensemble, slaveDriverMap, siType);
            domainMaps.put(siType, dm);
        }
        // Sources of another type, or sources not found among the drivers, give null.
        return dm.getDomain(source);
    }

    /**
     * Keyed by CLOCK_DOMAIN or RESET_DOMAIN, because explicit border domains are looked up per
     * system-info type.
     */
    private Map<ESystemInfoType, DomainMap> domainMaps;

    /**
     * Element and attribute names of the clock/reset info XML.
     */
    private static String CRSI_INFO = "info";
    private static String CRSI_CLOCK = "clock";
    private static String CRSI_RESET = "reset";
    private static String CRSI_NAME = "name";
    private static String CRSI_RATE = "rate";
    private static String CRSI_DOMAIN = "domain";

    /**
     * Builds XML with one clock or reset entry for each clock or reset sink on the module whose
     * lowercased name matches the pattern. For example, "clk*" matches "clk_in" and "CLK2".
     * Returns null for a pattern with unsupported characters or when nothing matches.
     */
    private String getClockResetInfo(IModule module, String connectionPointName)
    {
        Pattern pattern = makeSafeRegex(connectionPointName);
        if (pattern == null)
        {
            return null;
        }

        AltNode infoNode = new AltNode(CRSI_INFO);
        for (IConnectionPoint point : Utilities.nonNull(ensemble.getModuleConnectionPoints(module)))
        {
            // Only sinks are described; their driver supplies rate and domain.
            if (point.isStart()) continue;
            if (!isClockOrReset(point.getType())) continue;
            String name = Utilities.nonNull(point.getName()).toLowerCase();
            if (!pattern.matcher(name).matches())
            {
                continue;
            }
            AltNode slaveNode = getOneClockResetInfo(module, point);
            infoNode.addChild(slaveNode);
        }
        // No matching sinks gives null, so the parameter falls back to its default instead of an
        // empty info element.
        if (infoNode.getChildCount() == 0)
        {
            return null;
        }
        return altNodeToTidyXml(infoNode);
    }

    /**
     * Convert to XML on a single line with redundant whitespace removed
     */
    private static String altNodeToTidyXml(AltNode infoNode)
    {
        // For example, "<info>\n  <clock name='a'/>\n</info>" becomes "<info><clock
        // name='a'/></info>". The last step collapses runs of spaces anywhere, including inside
        // attribute values.
        String result = AltNodeXML.toXmlString(infoNode, "");
        result = result.trim();
        result = result.replaceAll(">\\s+<", "><");
        result = result.replaceAll("[\\r\\n]+", "");
        result = result.replaceAll(" {2,}", " ");
        return result;
    }

    private static boolean isClockOrReset(String type)
    {
        // Null-safe because the literal is the receiver.
        return "clock".equals(type) || "reset".equals(type);
    }

    /**
     * Describes one sink with its name, its rate (for clocks only) and its domain. Any type other
     * than clock is treated as reset, so callers filter types first.
     */
    private AltNode getOneClockResetInfo(IModule module, IConnectionPoint sink)
    {
        String type = sink.getType();
        String tag;
        ESystemInfoType domainType;
        if ("clock".equals(type))
        {
            tag = CRSI_CLOCK;
            domainType = ESystemInfoType.CLOCK_DOMAIN;
        } else
        {
            tag = CRSI_RESET;
            domainType = ESystemInfoType.RESET_DOMAIN;
        }

        AltNode slaveNode = new AltNode(tag);
        slaveNode.setValue(CRSI_NAME, sink.getName());

        // An unconnected or multiply driven sink has no source, which produces rate 0 and domain
        // 0.
        IConnectionPoint source = getClockMasterForSlave(sink);
        // only clocks carry a rate
        if (domainType == ESystemInfoType.CLOCK_DOMAIN)
        {
            Long rate = getClockRate(source, Long.class);
            slaveNode.setValue(CRSI_RATE, rate != null ? rate.longValue() : 0L);
        }
        // Domain 0 is written when the driver has no domain, matching the reserved "no domain"
        // value.
        Integer domain = getClockDomain(source, domainType);
        slaveNode.setValue(CRSI_DOMAIN, domain != null ? domain.intValue() : 0L);
        return slaveNode;
    }

    /**
     * Map from clock or reset source -> domain number (always >=1).
     *
     */
    private static class DomainMap
    {

        /**
         * Source connection point to domain number; sources left out have no domain.
         */
        private Map<IConnectionPoint, Integer> domainMap;

        /**
         * Numbers every clock or reset driver. Numbers set explicitly on the border module are
         * kept. The remaining sources are ordered by "module.point" name and arranged so that a
         * bridging source follows the source it bridges from. Each then either inherits that
         * source's number or takes the lowest unused number.
         */
        public DomainMap(Ensemble ensemble, Map<IConnectionPoint, Collection<IConnectionPoint>> slaveDriverMap, ESystemInfoType siType)
        {
            // first collect up all the sources (clock and reset)
            Set<IConnectionPoint> allSources = new LinkedHashSet<IConnectionPoint>();
            // Sources are the drivers recorded in slaveDriverMap, including border exports, so a
            // clock or reset output that drives nothing gets no domain.
            for (Collection<IConnectionPoint> masters : slaveDriverMap.values())
            {
                for (IConnectionPoint master : masters)
                {
                    if (master == null)
                    {
                        continue;
                    }
                    if (isClockOrReset(master.getType()))
                    {
                        allSources.add(master);
                    }
                }
            }
            // domain 0 is reserved for "no domain" or "not shared"

            domainMap = new HashMap<IConnectionPoint, Integer>();
            Set<IConnectionPoint> done = new HashSet<IConnectionPoint>();

            // used holds the explicit numbers so that generated ones skip them; with explicit {1,
            // 3} the next sources get 2, 4, 5 and so on.
            int nextDomain = 1;
            Set<Integer> used = new HashSet<Integer>();


            // get explicit sources so that we reuse them
            IModule bm = ensemble.getBorderModule();
            for (IConnectionPoint source : allSources)
            {
                int value = 0;
                // Explicit domains are looked up by the source's bare name on the border module
                // and accepted only when strictly between 0 and Integer.MAX_VALUE.
                if (bm != null)
                {
                    Long domain = ElementUtils.findSystemInfoValueLong(bm, siType, source.getName());
                    if (domain != null && domain > 0 && domain < Integer.MAX_VALUE)
                    {
                        value = domain.intValue();
                    }
                }
                if (value > 0)
                {
                    domainMap.put(source, value);
                    done.add(source);
                    used.add(value);
                }
            }


            // now generate sorted by name where modules are sorted then their connection points
            Map<String, IConnectionPoint> sourcesByName = new TreeMap<String, IConnectionPoint>();
            // The TreeMap orders the remaining sources by "module.point", or by the bare name for
            // sources without a module, which makes numbering independent of HashMap order.
            for (IConnectionPoint source : allSources)
            {
                if (done.contains(source))
                {
                    continue;
                }
                // Marked done so that the explicit pass and this pass never handle a source twice.
                done.add(source);

                String name = source.getName();
                IModule driverModule = source.getModule();
                if (driverModule != null)
                {
                    name = driverModule.getName() + "." + name;
                }
                sourcesByName.put(name, source);
            }

            // record bridging info
            Map<IConnectionPoint, IConnectionPoint> bridgedFrom = new HashMap<IConnectionPoint, IConnectionPoint>();
            // Only sources on a module can be bridges, since the bridge relation is read from the
            // module's own sink.
            for (IConnectionPoint source : sourcesByName.values())
            {
                // has a module (not a root clock, implicit clock, etc)
                IModule sourceModule = source.getModule();
                if (sourceModule == null)
                {
                    continue;
                }

                IConnectionPoint from = findBridgedFrom(slaveDriverMap, source);
                // A null result fails this test because nulls are never added to allSources, so
                // non-bridges are skipped here too.
                if (!allSources.contains(from))
                {
                    continue; // not an actual source
                }

                bridgedFrom.put(source, from);
            }

            // topological sort
            Set<IConnectionPoint> sortedSources = new LinkedHashSet<IConnectionPoint>();
            // For each source, follows bridgedFrom upward and pushes the chain until it meets a
            // source already sorted or a root. Popping then lists roots first; for A bridged from
            // B, which is bridged from C, the order is C, B, A.
            Stack<IConnectionPoint> stack = new Stack<IConnectionPoint>();
            for (IConnectionPoint clock : sourcesByName.values())
            {
                while (!sortedSources.contains(clock))
                {
                    stack.push(clock);

                    IConnectionPoint from = bridgedFrom.get(clock);
                    if (from == null)
                    {
                        break;
                    }
                    clock = from;
                }
                // unwind so that bridge sources come before the sources they drive
                while (!stack.isEmpty())
                {
                    IConnectionPoint c = stack.pop();
                    sortedSources.add(c);
                }
            }

            // Because the bridge origin is placed earlier, its number is already set when the
            // bridged source is reached, so a whole chain shares one domain.
            for (IConnectionPoint clock : sortedSources)
            {
                // first get same domain as the bridge from if we have one
                IConnectionPoint from = bridgedFrom.get(clock);
                if (from != null)
                {
                    // The origin may be an explicitly numbered source, in which case the chain
                    // inherits the explicit number.
                    Integer domain = domainMap.get(from);
                    if (domain != null)
                    {
                        domainMap.put(clock, domain);
                        continue;
                    }
                }

                // didn't find a connection to bridge from that has a domain assigned, so get a new one
                while (used.contains(nextDomain))
                {
                    nextDomain++;
                }
                domainMap.put(clock, nextDomain++);
            }
        }

        /**
         * Find if this is someone we bridge from clock or reset. If so, return the from. Otherwise null.
         */
        private IConnectionPoint findBridgedFrom(Map<IConnectionPoint, Collection<IConnectionPoint>> slaveDriverMap, IConnectionPoint source)
        {
            // Returns the single driver of the sink named by this output's associatedDirectClock
            // or associatedDirectReset parameter. For example, an output "out_clk" associated with
            // sink "in_clk", which has driver S, yields S. Only start points can bridge.
            if (!source.isStart())
            {
                return null;
            }

            String sinkName = null;
            String type = source.getType();
            if ("clock".equals(type))
            {
                // note that there could be associatedClock rather than associatedDirectClock. For those, intermediate domains will be flattened.
                sinkName = source.getValue("associatedDirectClock", String.class);
            } else if ("reset".equals(type))
            {
                sinkName = source.getValue("associatedDirectReset", String.class);
            }

            // No association means the source begins its own domain.
            if (AltString.isBlank(sinkName))
            {
                return null;
            }

            // The named sink is looked up on the same module as the source.
            IConnectionPoint sink = ElementUtils.getConnectionPoint(source.getModule(), sinkName);
            if (sink == null)
            {
                return null;
            }

            Collection<IConnectionPoint> drivers = slaveDriverMap.get(sink);
            // A sink with no driver or several drivers gives no unique origin, so no domain is
            // inherited.
            if (drivers == null || drivers.size() != 1)
            {
                return null;
            }

            return drivers.iterator().next();
        }

        /**
         * Null for sources that were not numbered.
         */
        Integer getDomain(IConnectionPoint source)
        {
            return domainMap.get(source);
        }

    }

    /**
     * Width needed to address every flattened slave of an Avalon master. For example, slaves at
     * 0x0 with span 0x1000 and at 0x2000 with span 0x800 give a highest end of 0x2800, and
     * Utilities.log2Ceil of that is the width.
     */
    private Integer getAddressWidth(IModule module, String connectionPointName)
    {
        // The flat map is null when the master name is unknown or the master has no Avalon
        // connections, which gives null.
        Map<IConnectionPoint, Long> info = getFlatSlaveMap(module, connectionPointName);
        if (info == null)
        {
            return null;
        }

        // Checked separately because the flat map does not require the point to be an Avalon
        // start.
        IConnectionPoint master = ensemble.getConnectionPoint(module, connectionPointName);

        // note: master can be null if types don't match
        if (master == null || !master.isStart() || !"avalon".equals(master.getType()))
        {
            return null;
        }

        // Each slave's span is computed relative to the master's data width.
        int masterWidth = AvalonMasterConnectionPointBase.findDataWidth(master);

        // An empty map leaves 0 as the highest end.
        long highestAddress = 0;
        for (Entry<IConnectionPoint, Long> entry : info.entrySet())
        {
            IConnectionPoint slave = entry.getKey();
            long span = AvalonSlaveConnectionPoint.findAddressSpan(slave, masterWidth);
            long base = entry.getValue();
            long highest = base + span;
            highestAddress = Math.max(highestAddress, highest);
        }


        return (int)Utilities.log2Ceil(highestAddress);
    }

    /**
     * Builds an address-map XML string from the walker's slave list, sorted by base address. Each
     * entry gives "module.point", the start and the end address, where end is base + span. Base
     * 0x1000 with span 0x1000 gives start='0x1000' end='0x2000'.
     */
    private String getAddressMap(IModule module, String connectionPointName)
    {
        IConnectionPoint master = ensemble.getConnectionPoint(module, connectionPointName);

        // note: master can be null if types don't match
        if (master == null || !master.isStart() || !"avalon".equals(master.getType()))
        {
            return null;
        }

        // The walker is shared by all address-map lookups for this propagator.
        EnsembleWalker walker = getEnsembleWalker();
        List<ElementInfo> slaveInfos = walker.getSlaveInfos(master);
        // A master with no reachable slaves gives null, so the parameter keeps its default.
        if (slaveInfos.isEmpty())
        {
            return null;
        }

        // A null address on the left side is compared as 0.
        Collections.sort(slaveInfos, new Comparator<EnsembleWalker.ElementInfo>()
        {
            public int compare(ElementInfo o1, ElementInfo o2)
            {
                Long a1 = o1.getAddress();
                if (a1 == null) a1 = 0L;
                return a1.compareTo(o2.getAddress());
            }
        });

        StringBuffer result = new StringBuffer();

        result.append("<address-map>");
        for (ElementInfo slaveInfo : slaveInfos)
        {
            IElement element = slaveInfo.getElement();

            // Only connection points can be printed as slaves.
            if (!(element instanceof IConnectionPoint))
            {
                continue;   // should be unreachable
            }

            IConnectionPoint slave = (IConnectionPoint)element;
            String name = slave.getName();
            if (slave.getModule() != null)
            {
                name = slave.getModule().getName() + "." + name;
            }
            long base = slaveInfo.getAddress();
            long span = slaveInfo.getSpan();
            long limit = base + span;
            result.append(String.format("<slave name='%s' start='0x%X' end='0x%X' />", name, base, limit));
        }
        result.append("</address-map>");

        return result.toString();
    }

    private EnsembleWalker ensembleWalker = null;

    private EnsembleWalker getEnsembleWalker()
    {
        if (ensembleWalker == null)
        {
            ensembleWalker = EnsembleWalker.create(ensemble);
        }
        return ensembleWalker;
    }

    /**
     * Largest data width among slaves connected directly to the master, without looking through
     * bridges. It is 0 for an empty map and null when the master has no Avalon connections.
     */
    private Integer getMaxSlaveDataWidth(IModule module, String connectionPointName)
    {
        Map<IConnectionPoint, Long> info = getDirectSlaveMap(module, connectionPointName);
        if (info == null)
        {
            return null;
        }

        int maxSlaveWidth = 0;
        for (IConnectionPoint slave : info.keySet())
        {
            int width = AvalonSlaveConnectionPointBase.findDataWidth(slave);
            maxSlaveWidth = Math.max(maxSlaveWidth, width);
        }
        return maxSlaveWidth;
    }

    /**
     * Null for a connection point name the module lacks.
     */
    private Map<IConnectionPoint, Long> getDirectSlaveMap(IModule module, String connectionPointName)
    {
        IConnectionPoint master = ensemble.getConnectionPoint(module, connectionPointName);
        if (master == null)
        {
            return null;
        }
        return getDirectSlaveMap(master);
    }


    /**
     * On first call, indexes every complete Avalon connection by its start point into
     * slave-to-base-address maps that keep connection order. A slave connected twice from the same
     * master keeps the last base address. A master with no Avalon connections gives null.
     */
    private Map<IConnectionPoint, Long> getDirectSlaveMap(IConnectionPoint master)
    {
        if (mmMasterDirectConnsMap == null)
        {
            mmMasterDirectConnsMap = new HashMap<IConnectionPoint, Map<IConnectionPoint, Long>>();
            Collection<IConnection> connections = ensemble.getConnections();
            for (IConnection conn : connections)
            {
                if (conn instanceof AvalonConnectionBase)
                {
                    AvalonConnectionBase avalonConn = (AvalonConnectionBase)conn;
                    IConnectionPoint connMaster = conn.getStart();
                    IConnectionPoint slave = conn.getEnd();
                    // Connections with a missing end are left out of the index.
                    if (connMaster == null || slave == null)
                    {
                        // don't record partial connections
                        continue;
                    }

                    Map<IConnectionPoint, Long> slaves = mmMasterDirectConnsMap.get(connMaster);
                    if (slaves == null)
                    {
                        slaves = new LinkedHashMap<IConnectionPoint, Long>();
                        mmMasterDirectConnsMap.put(connMaster, slaves);
                    }
                    long baseAddress = avalonConn.getBaseAddress();
                    slaves.put(slave, baseAddress);
                }
            }
        }

        return mmMasterDirectConnsMap.get(master);
    }

    /**
     * Start point to its direct slaves and base addresses; built once.
     */
    private Map<IConnectionPoint, Map<IConnectionPoint, Long>> mmMasterDirectConnsMap;

    /**
     * Get the "flattened" (slave-side bridges removed) slave map starting from the given master
     */
    private Map<IConnectionPoint, Long> getFlatSlaveMap(IModule module, String connectionPointName)
    {
        // Just wrap and save the direct stuff, leaving it intact
        IConnectionPoint master = ensemble.getConnectionPoint(module, connectionPointName);
        // An unknown master returns null without touching the cache.
        if (master == null)
        {
            return null;
        }

        if (mmMasterFlatConnsMap == null)
        {
            mmMasterFlatConnsMap = new HashMap<IConnectionPoint, Map<IConnectionPoint, Long>>();
        }
        // containsKey is used because a failed flattening is cached as null and must not be
        // retried.
        if (!mmMasterFlatConnsMap.containsKey(master))
        {
            Map<IConnectionPoint, Long> flatMap = new LinkedHashMap<IConnectionPoint, Long>();
            if (!flattenSlavesIntoMap(flatMap, master))
            {
                flatMap = null;
            }
            mmMasterFlatConnsMap.put(master, flatMap);
        }

        return mmMasterFlatConnsMap.get(master);
    }

    /**
     * Adds the master's direct slaves to flatMap, replacing each transparent bridge slave with the
     * slaves reached through its bridged master, recursively. Entries keep the base addresses of
     * their own connections. Returns false only when the master has no Avalon connections.
     */
    private boolean flattenSlavesIntoMap(final Map<IConnectionPoint, Long> flatMap, IConnectionPoint master)
    {
        Map<IConnectionPoint, Long> directMap = getDirectSlaveMap(master);
        if (directMap == null)
        {
            return false;
        }

        for (final Entry<IConnectionPoint, Long> entry : directMap.entrySet())
        {
            IConnectionPoint slave = entry.getKey();
            if (EnsembleGraph.isTransparentBridge(slave))
            {
                // A missing bridgesToMaster value gives null; flattening from null finds no direct
                // map and returns false, so the bridge slave itself is kept.
                IConnectionPoint bridgeMaster = ElementUtils.getValueOrNull(slave, "bridgesToMaster", IConnectionPoint.class);
                // Add bridged map into my map
                if (flattenSlavesIntoMap(flatMap, bridgeMaster))
                {
                    // The bridge's slaves now stand in for the bridge, so the bridge slave is not
                    // added.
                    continue;   // don't do the rest, which is adding ourselves
                }
            }
            // not a bridge or no following to bridge master end, so include as slave to own map
            flatMap.put(slave, entry.getValue());
        }
        return true;
    }

    private Map<IConnectionPoint, Map<IConnectionPoint, Long>> mmMasterFlatConnsMap;

    /**
     * Bit mask of the IRQ numbers connected to the named receiver; IRQs 0 and 3 give 0b1001, which
     * is 9. A receiver with no interrupt connections gets 0, not null.
     */
    private BigInteger getInterruptsUsed(IModule module, String connectionPointName)
    {
        IConnectionPoint receiver = ensemble.getConnectionPoint(module, connectionPointName);
        if (receiver == null)
        {
            return null;
        }

        // The mask for every receiver is built on first call and reused afterwards.
        if (interruptsUsedMap == null)
        {
            interruptsUsedMap = new HashMap<IConnectionPoint, BigInteger>();
            Collection<IConnection> connections = ensemble.getConnections();
            for (IConnection conn : connections)
            {
                if (conn instanceof InterruptConnection)
                {
                    InterruptConnection interruptConn = (InterruptConnection)conn;
                    // The receiver is the start of an interrupt connection, so masks are keyed by
                    // start point.
                    IConnectionPoint connReceiver = conn.getStart();
                    int irqNum = interruptConn.getIrqNumber();
                    BigInteger newUsed = BigInteger.ONE.shiftLeft(irqNum);
                    BigInteger used = interruptsUsedMap.get(connReceiver);
                    if (used != null)
                    {
                        // Several connections to one receiver are combined by OR, so repeating an
                        // IRQ number does not change the mask.
                        newUsed = newUsed.or(used);
                    }
                    interruptsUsedMap.put(connReceiver, newUsed);
                }
            }
        }
        BigInteger used = interruptsUsedMap.get(receiver);
        if (used == null)
        {
            used = BigInteger.ZERO;
        }
        return used;
    }

    private Map<IConnectionPoint, BigInteger> interruptsUsedMap;

    /**
     * Builds XML listing, for each tristate-conduit sink on the module whose lowercased name
     * matches the pattern, the masters that drive it. Returns null for a bad pattern or when no
     * sink matches.
     */
    private String getTristateConduitMasters(IModule module, String connectionPointName)
    {
        Pattern pattern = makeSafeRegex(connectionPointName);
        if (pattern == null)
        {
            return null;
        }

        AltNode infoNode = new AltNode(TCSI_INFO);
        for (IConnectionPoint point : Utilities.nonNull(ensemble.getModuleConnectionPoints(module)))
        {
            if (point.isStart()) continue;
            // Only sinks are described; drivers are resolved per sink.
            if (!point.getType().equals("tristate_conduit")) continue;
            String name = Utilities.nonNull(point.getName()).toLowerCase();
            if (!pattern.matcher(name).matches())
            {
                continue;
            }
            AltNode slaveNode = getPinsharingMaster(module, point);
            infoNode.addChild(slaveNode);
        }
        if (infoNode.getChildCount() == 0)
        {
            return null;
        }
        return altNodeToTidyXml(infoNode);
    }

    /**
     * Generate a regex that will safely match only the supplied pattern.
     * "*" turns into "any chars" and other special meanings of regex chars are eliminated
     * @return the pattern, or null if the name contains an unsupported character
     */
    static Pattern makeSafeRegex(String name)
    {
        // "Clk_*" becomes "clk_.*"; "a.b" gives null because '.' is not accepted. An empty name
        // compiles to an empty regex that matches only empty names, since callers use full
        // matches.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (c >= 'a' && c <= 'z')
            {
                sb.append(c);
            } else if (c >= 'A' && c <= 'Z')
            {
                // Lowercased because callers lowercase the names they test.
                sb.append(Character.toLowerCase(c));    // lower case to match
            } else if (c >= '0' && c <= '9')
            {
                sb.append(c);
            } else if (c == '_')
            {
                sb.append(c);
            } else if (c == '*')
            {
                sb.append(".*");    // any chars
            } else
            {
                return null;        // bad char
            }
        }
        String regex = sb.toString();
        return Pattern.compile(regex);
    }

    /**
     * Element and attribute names of the tristate-conduit info XML.
     */
    private static String TCSI_INFO = "info";
    private static String TCSI_SLAVE = "slave";
    private static String TCSI_NAME = "name";
    private static String TCSI_MASTER = "master";
    private static String TCSI_PORT = "port";
    private static String TCSI_ROLE = "role";
    private static String TCSI_DIRECTION = "direction";
    private static String TCSI_WIDTH = "width";


    /**
     * Describes one tristate-conduit sink with a master child for each driver. An internal driver
     * (a start point) is listed with its full name and ports. A border export is replaced by the
     * masters that the border module's own info parameter records for that border slave, renamed
     * one level up.
     */
    private AltNode getPinsharingMaster(IModule module, IConnectionPoint point)
    {
        // add slave to interface
        AltNode slaveNode = new AltNode(TCSI_SLAVE);
        slaveNode.setValue(TCSI_NAME, point.getName());

        // first add local export signals and widths
        Collection<IConnectionPoint> masters = getMastersForSlave(point);
        // A sink with no drivers gets a slave node with no master children.
        for (IConnectionPoint master : Utilities.nonNull(masters))
        {
            if (master.isStart())
            {
                AltNode masterNode = new AltNode(TCSI_MASTER);
                String name = ElementUtils.getConnectionPointFullName(master);
                masterNode.setValue(TCSI_NAME, name);
                for (IPort port : Utilities.nonNull(master.getPorts()))
                {
                    AltNode portNode = new AltNode(TCSI_PORT);
                    portNode.setValue(TCSI_ROLE, port.getRole());
                    // Each port is written with its role, lowercased direction and width as text.
                    portNode.setValue(TCSI_DIRECTION, port.getDirection().toString().toLowerCase());
                    portNode.setValue(TCSI_WIDTH, Integer.toString(port.getWidth()));
                    masterNode.addChild(portNode);
                }
                slaveNode.addChild(masterNode);
            } else
            {
                // add export's master with "../" prepended to all nested master names
                String borderName = master.getName();
                // Without a border module there is no parent info to copy.
                IModule bm = ensemble.getBorderModule();
                if (bm == null)
                {
                    continue;
                }
                // more than one if multiple border conduits are driven by the same 1 internal conduit
                Map<IParameterDescriptor<?>, String> params = ElementUtils.findSystemInfoParameters(bm, ESystemInfoType.TRISTATECONDUIT_MASTERS);
                // Every TRISTATECONDUIT_MASTERS parameter on the border module is read, and only
                // slaves named like the border export contribute.
                for (String value : params.values())
                {
                    copyMasterNodes(slaveNode, value, borderName);
                }
            }
        }
        return slaveNode;
    }

    /**
     * Parses the border module's info string and moves the masters of the slave named borderName
     * into slaveNode, prefixing each name; "cpu.tcm" becomes "../cpu.tcm". Blank or unparsable
     * info adds nothing.
     */
    private void copyMasterNodes(AltNode slaveNode, String infoStr, String borderName)
    {
        if (AltString.isBlank(infoStr))
        {
            return;
        }
        // pick up the masters of the matching border slave and add them with names prefixed by "../"

        AltNode parentInfo = AltNodeXML.xmlFromString(infoStr);
        if (parentInfo == null)
        {
            return;     // likely bad processing of info parameter
        }

        // Several matching slave entries all contribute their masters.
        AltNode[] parentSlaves = parentInfo.getChildren(TCSI_SLAVE);
        for (AltNode parentSlave : parentSlaves)
        {
            if (borderName.equals(parentSlave.getValue(TCSI_NAME)))
            {
                // found mapped name
                AltNode[] parentMasters = parentSlave.getChildren(TCSI_MASTER);
                for (AltNode parentMaster : parentMasters)
                {
                    // move the master one level up
                    String masterName = parentMaster.getValue(TCSI_NAME);
                    if (masterName == null)
                    {
                        continue;   // should not happen
                    }
                    // Each copied node comes from a fresh parse, so renaming it does not affect
                    // the parameter string.
                    parentMaster.setValue(TCSI_NAME, "../" + masterName);
                    slaveNode.addChild(parentMaster);
                }
            }
        }
    }

    /**
     * Sink connection point to every point that drives it, including border points for exported
     * internal ends; built once and shared with DomainMap.
     */
    private Map<IConnectionPoint, Collection<IConnectionPoint>> slaveDriverMap;

    /**
     * Returns the drivers of a point, or null if none. Duplicate connections are kept as duplicate
     * entries, which also makes the point count as multiply driven.
     */
    private Collection<IConnectionPoint> getMastersForSlave(IConnectionPoint desiredSlave)
    {
        if (slaveDriverMap == null)
        {
            slaveDriverMap = new HashMap<IConnectionPoint, Collection<IConnectionPoint>>();
            Collection<IConnection> connections = ensemble.getConnections();
            for (IConnection conn : connections)
            {
                IConnectionPoint master = conn.getStart();
                IConnectionPoint slave  = conn.getEnd();
                // Note that master can equal slave for identity connections
                if (master == null || slave == null)
                {
                    continue;   // disallow partial connections
                }
                Collection<IConnectionPoint> masters = slaveDriverMap.get(slave);
                if (masters == null)
                {
                    masters = new ArrayList<IConnectionPoint>();
                    slaveDriverMap.put(slave, masters);
                }
                // Master and slave may be the same point; it is then recorded as driving itself.
                masters.add(master);
            }
            // add border exports into map, since they are not connections
            // so can map from them to the inside ends they connect to
            Map<IConnectionPoint, IConnectionPoint> borderMap = ensemble.getBorderConnectionPointMap();
            // A border point is recorded as a driver of the internal point it exports; this is why
            // drivers that are not start points mean border exports.
            for (Entry<IConnectionPoint, IConnectionPoint> entry : borderMap.entrySet())
            {
                IConnectionPoint internal = entry.getKey();
                IConnectionPoint border = entry.getValue();
                Collection<IConnectionPoint> masters = slaveDriverMap.get(internal);
                if (masters == null)
                {
                    masters = new ArrayList<IConnectionPoint>();
                    slaveDriverMap.put(internal, masters);
                }
                masters.add(border);
            }
        }
        return slaveDriverMap.get(desiredSlave);
    }

    /**
     * An internal point that is both connected and exported has two drivers and so yields null.
     */
    private IConnectionPoint getClockMasterForSlave(IConnectionPoint clockEnd)
    {
        Collection<IConnectionPoint> masters = getMastersForSlave(clockEnd);
        if (masters != null && masters.size() == 1)
        {
            return masters.iterator().next();
        }
        return null;
    }

    /**
     * Independent of validateAll: runs each element's own validation with its messages attributed
     * to it. The boolean result is discarded, so outcomes are reported only through the logger.
     */
    void validateAllElements()
    {
        List<IElement> elements = ensemble.getElements(IElement.class);
        for (IElement element : elements)
        {
            flogger.setCurrentPerp(element);
            validateElement(element);
            flogger.setCurrentPerp(null);
        }
    }

    /**
     * Validate an element and, for modules, its connection points against design constraints.
     *
     * @return true if valid
     */
    private boolean validateElement(IElement e)
    {
        // Starts true, and every check below ANDs into it.
        boolean result = true;

        try
        {
            // Exactly one of two validation flags is set, chosen by whether the fabric mode is
            // SOPC.
            Set<IValidateWithFlags.Flag> flags = EnumSet.noneOf(IValidateWithFlags.Flag.class);
            boolean sopcFabric = ensemble.getFabricMode() == EFabricMode.SOPC;
            flags.add(sopcFabric ? IValidateWithFlags.Flag.EUROPA : IValidateWithFlags.Flag.MERLIN);

            result &= ElementUtils.validate(e, flogger, flags);

            // Individual Module Validation before Ensemble validation
            if (e instanceof IModule)
            {
                IModule m = (IModule)e;
                    // Connection points of a module are validated with the same flags, and their
                    // messages are attributed to the module.
                    List<IConnectionPoint> mConnectionPoints = ensemble.getModuleConnectionPoints (m);
                    for (IConnectionPoint p : mConnectionPoints) {
                        result &= ElementUtils.validate(p, flogger, flags);

                    }
                    // The instantiation and generation checks below run only in this fabric mode.
                    if (ensemble.getFabricMode() == EFabricMode.QSYS)
                    {
                        // error if the module can't be instantiated in the system or has no way to generate
                        IElementClass mec = m.getElementClass();
                        // A module class without the extension counts as instantiable.
                        IElementClassExtInstantiateInSystem ext = mec.getExtension(IElementClassExtInstantiateInSystem.class);
                        // The generation check runs only for modules that pass the instantiation
                        // check, so at most one of the two errors is logged.
                        if (ext != null && !ext.isInstantiateInSystemModule())
                        {
                            MessageUtils.errorF(flogger, e, EMessageID.ValidationRelated,
                                    EnsembleMessages.MODULE_INSTANTIATE_IN_SYSTEM_FALSE_NO_SUPPORT_10_1,
                                    ElementUtils.getKindDisplayName(m));
                        } else if (!canGenerateFilesets(m) && !hasSpecialTransformHandling(m, mConnectionPoints))
                        {
                            MessageUtils.errorF(flogger, e, EMessageID.ValidationRelated,
                                    EnsembleMessages.MODULE_GENMAN_SUPPORT_NO,
                                    ElementUtils.getKindName(m));
                        }
                    }
            }
        } catch (Throwable t)
        {
            // Any throwable from validation becomes a logged error instead of stopping the pass
            // over the remaining elements.
            validationExceptionTrouble(flogger, e, t);
            result = false;
        }

        return result;
    }

    // module kinds whose generation is handled by transformation
    private static List<String> generationTransformedTypes = Arrays.asList(new String[]{
        "altera_avalon_clock_crossing",
        "altera_avalon_pipeline_bridge",
        "altera_avalon_tri_state_bridge",
        "altera_nios2",
        "rapidio",
        "altera_avalon_sysid",
    });

    /**
     * True when the module's kind is in the listed set, or when its connection points fit the
     * shape described below. For example, one tristate sink with two clock sinks fails, and one
     * tristate sink with one clock sink and three reset sinks passes.
     */
    private static boolean hasSpecialTransformHandling(IModule m, List<IConnectionPoint> points)
    {
        String className = ElementUtils.getKindName(m);
        if (generationTransformedTypes.contains(className))
        {
            return true;
        }

        // Only remaining connection points are 1 tristate slave, optionally 1 clock, optionally 1 interrupt, and resets.
        int nClocks = 0;
        int nInterrupt = 0;
        int nTristateSlave = 0;
        int nReset = 0;
        int nOther = 0;

        for (IConnectionPoint cp : points)
        {
            String type = cp.getType();
            boolean isStart = cp.isStart();
            // Start points of any type, including tristate, fall to nOther and disqualify the
            // module.
            if ("avalon_tristate".equals(type) && !isStart)
            {
                ++nTristateSlave;
            } else if ("clock".equals(type) && !isStart)
            {
                ++nClocks;
            } else if ("interrupt".equals(type) && !isStart)
            {
                ++nInterrupt;
            } else if ("reset".equals(type) && !isStart)
            {
                ++nReset;
            } else
            {
                ++nOther;
            }
        }
        if (nTristateSlave == 1 && nClocks <= 1 && nInterrupt <= 1 && nOther == 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Extensions that show a module can generate output; having any one of them suffices.
     */
    private final static Class<?>[] genmanGenerateExts = new Class<?>[]
    {
            IModuleGenerateFileSets2.class,
            IModuleGenerateFileSets.class,
            IModuleGetDirectPaths.class,
            IModuleGetDirectConstants.class,
            IModuleGenerateInline.class
    };
    /**
     * Checks the extensions in array order and stops at the first one present.
     */
    private static boolean canGenerateFilesets(IModule m)
    {
        for (Class<?> ext : genmanGenerateExts)
        {
            if (m.getExtension(ext) != null)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Produce message for validationException
     *
     * @param logger where to log to
     * @param e which element
     * @param t which exception
     */
    private static void validationExceptionTrouble(IMessageLogger logger, IElement e, Throwable t)
    {
        // The exception message may be null and is passed to the message format as it is.
        String exceptionType = t.getClass().getName();
        String exceptionMessage = t.getMessage();
        MessageUtils.errorF(logger, e, EMessageID.ValidationRelated,
                EnsembleMessages.EXCEPTION_DURING_VALIDATION, exceptionType, exceptionMessage);
    }

    /*
     * Utility methods
     */

    private boolean getBoolean(IElement element, String paramName)
    {
        // A null element or a missing or non-true value counts as false.
        return (element == null) ? false : Boolean.TRUE.equals(element.getValue(paramName, Boolean.class));
    }

    private long getLong(IElement element, String paramName, long defValue)
    {
        // A null element or a missing value yields defValue.
        Long value = (element == null) ? null : element.getValue(paramName, Long.class);
        return value != null ? value : defValue;
    }
}

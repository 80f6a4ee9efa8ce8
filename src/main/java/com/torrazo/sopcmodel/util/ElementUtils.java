/*
 * Static helpers over elements: full names of points, tolerant value lookups, ports by role,
 * kind names, system-information requests of parameters, point lookups and copies, ordering and
 * validation with flags.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.entityinterfaces.IModule;
import com.torrazo.entityinterfaces.IMutableConnectionPoint;
import com.torrazo.entityinterfaces.IParameterDescriptor;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.elementext.IValidateWithFlags;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo;
import com.torrazo.entityinterfaces.parameterext.IParameterRequestSystemInfo.ESystemInfoType;
import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.beanelement.MissingConnectionPoint;
import com.torrazo.utilities.AltString;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ElementUtils {

    private ElementUtils() {
    }

    /**
     * "module.point"; a point without a module gives its own name, a placeholder the names it
     * recorded, and null gives null.
     */
    public static String getConnectionPointFullName(IConnectionPoint point) {
        if (point == null) {
            return null;
        }
        if (point instanceof MissingConnectionPoint) {
            MissingConnectionPoint mcp = (MissingConnectionPoint) point;
            String moduleName = mcp.getMissingModule() != null ? mcp.getMissingModule().getName() : mcp.getMissingModuleName();
            return moduleName + "." + mcp.getMissingConnectionPointName();
        }
        IModule module = point.getModule();
        return module == null ? point.getName() : module.getName() + "." + point.getName();
    }

    /**
     * The value, or null when the element is null, lacks the parameter or holds no value that
     * converts; a primitive type then gives its zero (false for boolean) instead of null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getValueOrNull(IElement element, String name, Class<T> type) {
        T result = null;
        if (element != null) {
            try {
                result = element.getValue(name, type);
            } catch (IllegalArgumentException e) {
                result = null;
            }
        }
        if (result == null && type.isPrimitive()) {
            result = (T) zero(type);
        }
        return result;
    }

    private static Object zero(Class<?> type) {
        if (type == boolean.class) {
            return Boolean.FALSE;
        } else if (type == char.class) {
            return '\0';
        } else if (type == long.class) {
            return 0L;
        } else if (type == short.class) {
            return (short) 0;
        } else if (type == byte.class) {
            return (byte) 0;
        } else if (type == double.class) {
            return 0.0;
        } else if (type == float.class) {
            return 0.0f;
        }
        return 0;
    }

    /**
     * The name of the clock sink the point is associated with, or null.
     */
    public static String getAssociatedClockName(IConnectionPoint point) {
        return getValueOrNull(point, "associatedClock", String.class);
    }

    public static boolean isClockConnectionPoint(IConnectionPoint point) {
        return point != null && "clock".equals(point.getType());
    }

    /**
     * The port's role, or its name when it has no role.
     */
    public static String getRole(IPort port) {
        return AltString.isBlank(port.getRole()) ? port.getName() : port.getRole();
    }

    /**
     * The point's first port with that role, or null.
     */
    public static IPort getPortByRole(IConnectionPoint point, String role) {
        if (point == null) {
            return null;
        }
        for (IPort port : point.getPorts()) {
            if (role.equals(getRole(port))) {
                return port;
            }
        }
        return null;
    }

    /**
     * The width of that port, or 0 when there is none.
     */
    public static int getPortWidthByRole(IConnectionPoint point, String role) {
        IPort port = getPortByRole(point, role);
        return port == null ? 0 : port.getWidth();
    }

    /**
     * The module's first point of that name, or null.
     */
    public static IConnectionPoint getConnectionPoint(IModule module, String name) {
        if (module == null || name == null) {
            return null;
        }
        for (IConnectionPoint point : module.getConnectionPoints()) {
            if (name.equals(point.getName())) {
                return point;
            }
        }
        return null;
    }

    public static IParameterDescriptor<?> getParameterDescriptor(IElement element, String name) {
        return element == null ? null : element.getParameterDescriptor(name);
    }

    /**
     * The element class name of the module, such as clock_source, or null.
     */
    public static String getKindName(IModule module) {
        IElementClass<?> ec = module == null ? null : module.getElementClass();
        return ec == null ? null : ec.getName();
    }

    public static String getKindDisplayName(IModule module) {
        IElementClass<?> ec = module == null ? null : module.getElementClass();
        return ec == null ? null : ec.getDisplayName();
    }

    /**
     * The system information the parameter asks for, or null.
     */
    public static ESystemInfoType getSystemInfoType(IParameterDescriptor<?> pd) {
        return pd instanceof IParameterRequestSystemInfo ? ((IParameterRequestSystemInfo) pd).getSystemInfoType() : null;
    }

    public static String getSystemInfoArg(IParameterDescriptor<?> pd) {
        return pd instanceof IParameterRequestSystemInfo ? ((IParameterRequestSystemInfo) pd).getSystemInfoArg() : null;
    }

    /**
     * Each parameter of the module that asks for this kind of information, with its value as
     * text, in descriptor order.
     */
    @SuppressWarnings("rawtypes")
    public static Map<IParameterDescriptor<?>, String> findSystemInfoParameters(IModule module, ESystemInfoType type) {
        Map<IParameterDescriptor<?>, String> result = new LinkedHashMap<IParameterDescriptor<?>, String>();
        for (IParameterDescriptor pd : module.getParameterDescriptors()) {
            if (getSystemInfoType(pd) == type) {
                result.put(pd, module.getValueString(pd.getName()));
            }
        }
        return result;
    }

    /**
     * The value, as a number, of the module's parameter that asks for this information about the
     * named point; null when there is none or it holds no number.
     */
    public static Long findSystemInfoValueLong(IModule module, ESystemInfoType type, String arg) {
        for (Map.Entry<IParameterDescriptor<?>, String> e : findSystemInfoParameters(module, type).entrySet()) {
            if (Objects.equals(arg, getSystemInfoArg(e.getKey()))) {
                try {
                    return AltString.stringToLong(e.getValue());
                } catch (NumberFormatException ex) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Sets a parameter from text; false when the point has no such parameter or the text does not
     * convert.
     */
    public static boolean setValueString(IMutableConnectionPoint point, String name, String value) {
        try {
            point.setValueString(name, value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * A new point of the same class with the same name, type, direction, module, non-derived
     * parameter values and copies of the ports.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static IMutableConnectionPoint cloneConnectionPoint(IConnectionPoint point) {
        if (!(point instanceof BeanConnectionPoint)) {
            throw new IllegalArgumentException("cannot copy " + point);
        }
        BeanConnectionPoint orig = (BeanConnectionPoint) point;
        BeanConnectionPoint copy = (BeanConnectionPoint) BeanElementClass.create((Class) orig.getClass()).newInstance();
        copy.setName(orig.getName());
        copy.setType(orig.getType());
        copy.setStart(orig.isStart());
        copy.setFannable(orig.isFannable());
        copy.setVisibleInPtf(orig.isVisibleInPtf());
        copy.setModule(orig.getModule());
        for (IParameterDescriptor pd : orig.getParameterDescriptors()) {
            if (!pd.isDerived()) {
                copy.setValue(pd.getName(), orig.getValue(pd.getName(), Object.class));
            }
        }
        for (IPort port : orig.getPorts()) {
            copy.addPort(Port.create(port));
        }
        return copy;
    }

    /**
     * True when both points are of one class with the same name, type, direction, parameter
     * texts and ports.
     */
    @SuppressWarnings("rawtypes")
    public static boolean connectionPointsMatch(IMutableConnectionPoint a, IMutableConnectionPoint b) {
        if (a == null || b == null || a.getClass() != b.getClass() || a.isStart() != b.isStart()
            || !Objects.equals(a.getName(), b.getName()) || !Objects.equals(a.getType(), b.getType())) {
            return false;
        }
        for (IParameterDescriptor pd : a.getParameterDescriptors()) {
            if (!Objects.equals(a.getValueString(pd.getName()), b.getValueString(pd.getName()))) {
                return false;
            }
        }
        List<IPort> aPorts = a.getPorts();
        List<IPort> bPorts = b.getPorts();
        if (aPorts.size() != bPorts.size()) {
            return false;
        }
        for (int i = 0; i < aPorts.size(); i++) {
            IPort p = aPorts.get(i);
            IPort q = bPorts.get(i);
            if (!Objects.equals(p.getName(), q.getName()) || !Objects.equals(p.getRole(), q.getRole())
                || p.getWidth() != q.getWidth() || p.getDirection() != q.getDirection()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Orders modules before connection points before other elements, and each kind by name
     * (points by full name); nulls come last.
     */
    public static int compare(IElement a, IElement b) {
        int kindA = kind(a);
        int kindB = kind(b);
        if (kindA != kindB) {
            return Integer.compare(kindA, kindB);
        }
        return String.valueOf(sortName(a)).compareTo(String.valueOf(sortName(b)));
    }

    private static int kind(IElement e) {
        return e instanceof IModule ? 0 : e instanceof IConnectionPoint ? 1 : e != null ? 2 : 3;
    }

    private static String sortName(IElement e) {
        if (e instanceof IConnectionPoint) {
            return getConnectionPointFullName((IConnectionPoint) e);
        }
        return e == null ? null : e.getName();
    }

    /**
     * Runs the element's own checks, with the fabric flags when it takes them.
     */
    public static boolean validate(IElement element, IMessageLogger logger, Set<IValidateWithFlags.Flag> flags) {
        if (element instanceof IValidateWithFlags) {
            return ((IValidateWithFlags) element).validate(logger, flags);
        }
        return element.validate(logger);
    }
}

/*
 * The element class of a Java class of elements. create reads the class once: its Name and
 * DisplayName annotations, and each public getter (getX or isX) that has a setter setX of the same
 * type, which becomes the parameter x (Introspector's rule, so getCIName gives CIName). Methods
 * declared in this package, such as getName or setModule, are the framework's own and are never
 * parameters. newInstance calls the class's constructor that takes the element class, then
 * init(), then records each parameter's starting value as its default when the annotations gave
 * none.
 */
package com.torrazo.sopcmodel.beanelement;

import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IElementClass;
import com.torrazo.sopcmodel.util.ParameterDescriptor;

import java.beans.Introspector;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * create keeps one instance per Java class, so every element of that class shares this object's
 * properties and extensions maps; the constructor is private, and create is the only way in.
 */
public final class BeanElementClass<T extends IElement> implements IElementClass<T> {

    /**
     * Cache keyed by the Java class; computeIfAbsent on a ConcurrentHashMap builds each entry at
     * most once, even when create is called from several threads.
     */
    private static final Map<Class<?>, BeanElementClass<?>> classes = new ConcurrentHashMap<>();

    private final Class<T> beanClass;
    private final String name;
    private final String displayName;
    /**
     * Parameters by name, sorted, so every instance lists them in the same order.
     */
    private final Map<String, Property> properties = new TreeMap<String, Property>();
    /**
     * Extensions keyed by the class they were added under; getExtension falls back to this object
     * itself when none is registered.
     */
    private final Map<Class<?>, Object> extensions = new HashMap<Class<?>, Object>();

    /**
     * One parameter: its accessors and the descriptor each instance starts from.
     */
    static final class Property {
        final Method getter;
        final Method setter;
        final ParameterDescriptor<?> descriptor;

        Property(Method getter, Method setter, ParameterDescriptor<?> descriptor) {
            this.getter = getter;
            this.setter = setter;
            this.descriptor = descriptor;
        }

        /**
         * Goes through invoke so that an exception thrown by the getter reaches the caller as
         * itself rather than wrapped.
         */
        Object get(Object bean) {
            return invoke(getter, bean);
        }

        void set(Object bean, Object value) {
            invoke(setter, bean, value);
        }
    }

    /**
     * Runs an accessor; an exception it throws is passed on unwrapped when unchecked.
     */
    static Object invoke(Method m, Object bean, Object... args) {
        // An unchecked exception or Error from the accessor is rethrown as it is; a checked one is
        // wrapped in IllegalStateException.
        try {
            return m.invoke(bean, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            // readProperties makes every accessor it keeps accessible, so this case is not
            // expected for those accessors.
            throw new IllegalStateException(e);
        }
    }

    private BeanElementClass(Class<T> beanClass) {
        this.beanClass = beanClass;
        BeanElementAnnotation.Name n = beanClass.getAnnotation(BeanElementAnnotation.Name.class);
        // Without a Name annotation the simple class name is used, so an unannotated class Foo
        // gets the name "Foo".
        this.name = n != null ? n.value() : beanClass.getSimpleName();
        BeanElementAnnotation.DisplayName d = beanClass.getAnnotation(BeanElementAnnotation.DisplayName.class);
        // Falls back to name, which may itself come from the Name annotation.
        this.displayName = d != null ? d.value() : name;
        // Runs last because readProperties reads beanClass, which must already be set.
        readProperties();
    }

    @SuppressWarnings("unchecked")
    public static <T extends IElement> BeanElementClass<T> create(Class<T> beanClass) {
        // The unchecked cast holds because each entry is created from, and stored under, the same
        // beanClass.
        return (BeanElementClass<T>) classes.computeIfAbsent(beanClass, k -> new BeanElementClass<T>(beanClass));
    }

    private void readProperties() {
        Map<String, Method> getters = new HashMap<String, Method>();
        Map<String, List<Method>> setters = new HashMap<String, List<Method>>();
        // Methods declared by classes in this package are skipped; an override declared in a
        // subclass in another package has that subclass as its declaring class and is read.
        String framework = BeanElementClass.class.getPackage().getName();
        for (Method m : beanClass.getMethods()) {
            // Bridge methods would pair a second time with the real accessor, and Object's methods
            // are left out so that getClass never becomes a parameter named class.
            if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.getDeclaringClass() == Object.class
                || m.getDeclaringClass().getPackage().getName().equals(framework)) {
                continue;
            }
            String methodName = m.getName();
            // A getter takes no arguments and returns a value; a bare "get" or "is" with nothing
            // after it is not a getter.
            if (m.getParameterCount() == 0 && m.getReturnType() != void.class) {
                if (methodName.startsWith("get") && methodName.length() > 3) {
                    // getClockRate gives the key clockRate.
                    getters.put(Introspector.decapitalize(methodName.substring(3)), m);
                } else if (methodName.startsWith("is") && methodName.length() > 2
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                    // isX counts only for boolean or Boolean; an isX returning any other type is
                    // ignored.
                    getters.put(Introspector.decapitalize(methodName.substring(2)), m);
                }
            } else if (m.getParameterCount() == 1 && methodName.startsWith("set") && methodName.length() > 3) {
                // Setters are kept in lists because overloads such as setWidth(int) and
                // setWidth(Integer) can both exist; the getter's return type picks one below.
                setters.computeIfAbsent(Introspector.decapitalize(methodName.substring(3)), k -> new ArrayList<Method>()).add(m);
            }
        }
        for (Map.Entry<String, Method> e : getters.entrySet()) {
            Method getter = e.getValue();
            Method setter = null;
            // The setter's parameter type must equal the getter's return type exactly, so getWidth
            // returning int pairs with setWidth(int) and not with setWidth(Integer).
            for (Method s : setters.getOrDefault(e.getKey(), new ArrayList<Method>())) {
                if (s.getParameterTypes()[0] == getter.getReturnType()) {
                    setter = s;
                }
            }
            // A getter with no matching setter is read-only and is not a parameter; NotAParameter
            // on either accessor also drops the pair.
            if (setter == null || annotation(getter, setter, BeanElementAnnotation.NotAParameter.class) != null) {
                continue;
            }
            // Needed to invoke public methods of a class that is not itself public; without it
            // invoke would fail with IllegalAccessException.
            getter.setAccessible(true);
            setter.setAccessible(true);
            BeanElementAnnotation.Name n = annotation(getter, setter, BeanElementAnnotation.Name.class);
            // The chosen name is the key in properties, so a Name annotation also changes the
            // parameter's sort position.
            String parameterName = n != null ? n.value() : e.getKey();
            @SuppressWarnings({"rawtypes", "unchecked"})
            ParameterDescriptor<?> pd = new ParameterDescriptor(parameterName, getter.getReturnType());
            BeanElementAnnotation.DisplayName d = annotation(getter, setter, BeanElementAnnotation.DisplayName.class);
            pd.setDisplayName(d != null ? d.value() : parameterName);
            pd.setDerived(annotation(getter, setter, BeanElementAnnotation.Derived.class) != null);
            BeanElementAnnotation.Visible v = annotation(getter, setter, BeanElementAnnotation.Visible.class);
            // No Visible annotation, or Visible with its default value, leaves the parameter
            // visible.
            pd.setVisible(v == null || v.value());
            BeanElementAnnotation.IntChoice choice = annotation(getter, setter, BeanElementAnnotation.IntChoice.class);
            if (choice != null) {
                List<ParameterDescriptor.Range> ranges = new ArrayList<ParameterDescriptor.Range>();
                for (int c : choice.choices()) {
                    // Each choice becomes a range labelled with its decimal text: choices {8, 16}
                    // give ranges 8 "8" and 16 "16".
                    ranges.add(new ParameterDescriptor.Range(c, Integer.toString(c)));
                }
                pd.setLegalRanges(ranges);
                pd.setDefaultObject(choice.dflt());
            }
            // If two pairs resolve to the same parameter name, the one put later replaces the
            // earlier; getters is a HashMap, so which comes later is not fixed.
            properties.put(parameterName, new Property(getter, setter, pd));
        }
    }

    /**
     * An annotation on the getter wins over the same kind on the setter.
     */
    private static <A extends Annotation> A annotation(Method getter, Method setter, Class<A> kind) {
        A a = getter.getAnnotation(kind);
        return a != null ? a : setter.getAnnotation(kind);
    }

    /**
     * The live map is returned, and it is shared by every element of this class.
     */
    Map<String, Property> getProperties() {
        return properties;
    }

    public Class<T> getBeanClass() {
        return beanClass;
    }

    /**
     * A new, initialized element of this class.
     */
    public T newInstance() {
        T element;
        try {
            // The class must declare a constructor whose only parameter is BeanElementClass;
            // getDeclaredConstructor matches that type exactly.
            Constructor<T> ctor = beanClass.getDeclaredConstructor(BeanElementClass.class);
            // Lets private constructors, such as MissingConnectionPoint's, be used.
            ctor.setAccessible(true);
            element = ctor.newInstance(this);
        } catch (InvocationTargetException e) {
            // Caught before ReflectiveOperationException, of which it is a subclass, so the
            // constructor's own exception is reported as the cause.
            throw new IllegalStateException("cannot create " + name, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + name, e);
        }
        // Elements that are not BeanElements are returned without init or default recording.
        if (element instanceof BeanElement) {
            BeanElement bean = (BeanElement) element;
            bean.init();
            // Runs after init, so values set during init are the ones recorded.
            bean.recordDefaults();
        }
        return element;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public <E> void addExtension(E extension, Class<E> kind) {
        // Adding a second extension of the same kind replaces the first.
        extensions.put(kind, extension);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean hasExtension(Class clazz) {
        return getExtension(clazz) != null;
    }

    @Override
    public <E> E getExtension(Class<E> clazz) {
        Object e = extensions.get(clazz);
        // A registered extension takes precedence over this object.
        if (e == null && clazz.isInstance(this)) {
            e = this;
        }
        // Class.cast passes null through, so an unknown kind gives null.
        return clazz.cast(e);
    }

    @Override
    public String toString() {
        return name;
    }
}

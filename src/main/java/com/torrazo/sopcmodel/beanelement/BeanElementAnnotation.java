/*
 * Annotations that shape how BeanElementClass reads an element class. On the class, Name gives
 * the element class name and DisplayName its display name. On a getter or setter of a property,
 * Name and DisplayName rename the parameter, Derived marks it computed rather than set by the
 * user, Visible(false) hides it, NotAParameter leaves the pair out, and IntChoice offers a list
 * of int values with a default.
 */
package com.torrazo.sopcmodel.beanelement;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public final class BeanElementAnnotation {

    private BeanElementAnnotation() {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.METHOD})
    public @interface Name {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.METHOD})
    public @interface DisplayName {
        String value();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Derived {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface NotAParameter {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Visible {
        boolean value() default true;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface IntChoice {
        int[] choices();

        int dflt();
    }
}

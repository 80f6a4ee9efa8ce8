/*
 * Stands for a module that restored bonus data names but the system does not hold; the system
 * moves the data onto the real module when one of that name is added.
 */
package com.torrazo.sopcmodel.missing;

import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.beanelement.BeanModule;

public final class MissingModule extends BeanModule {

    private MissingModule(BeanElementClass<?> elementClass) {
        super(elementClass);
    }

    public static MissingModule create() {
        return BeanElementClass.create(MissingModule.class).newInstance();
    }
}

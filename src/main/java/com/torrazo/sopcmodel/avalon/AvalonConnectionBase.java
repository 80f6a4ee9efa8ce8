/*
 * An Avalon connection from a master to a slave, placing the slave at a base address in the
 * master's address space.
 */
package com.torrazo.sopcmodel.avalon;

import com.torrazo.sopcmodel.beanelement.BeanConnection;
import com.torrazo.sopcmodel.beanelement.BeanElementAnnotation;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;

@BeanElementAnnotation.Name("avalon")
public class AvalonConnectionBase extends BeanConnection {

    private long baseAddress;

    protected AvalonConnectionBase(BeanElementClass<?> elementClass) {
        super(elementClass);
    }

    public long getBaseAddress() {
        return baseAddress;
    }

    public void setBaseAddress(long baseAddress) {
        long old = this.baseAddress;
        this.baseAddress = baseAddress;
        fireChangeEvent("baseAddress", old, baseAddress);
    }
}

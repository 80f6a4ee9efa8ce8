/*
 * An interrupt connection from the receiver (its start) to the sender (its end), carrying the
 * IRQ number under which the receiver sees the sender.
 */
package com.torrazo.sopcmodel.interrupt;

import com.torrazo.sopcmodel.beanelement.BeanConnection;
import com.torrazo.sopcmodel.beanelement.BeanElementAnnotation;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;

@BeanElementAnnotation.Name("interrupt")
public class InterruptConnection extends BeanConnection {

    private int irqNumber;

    protected InterruptConnection(BeanElementClass<?> elementClass) {
        super(elementClass);
    }

    public int getIrqNumber() {
        return irqNumber;
    }

    public void setIrqNumber(int irqNumber) {
        int old = this.irqNumber;
        this.irqNumber = irqNumber;
        fireChangeEvent("irqNumber", old, irqNumber);
    }
}

/*
 * An Avalon memory-mapped point, master or slave. Its parameters name the clock and reset sinks
 * it belongs to and describe its transfers: symbol size, address units, read latency and whether
 * it is tightly coupled. Ports are found by role, or by the role with _n for active-low signals.
 * Its own checks are AvalonValidation's, as errors in the classic fabric and warnings otherwise.
 */
package com.torrazo.sopcmodel.avalon;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.elementext.IValidateWithFlags;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.sopcmodel.beanelement.BeanConnectionPoint;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.util.ElementUtils;

import java.util.Set;

public abstract class AvalonConnectionPoint extends BeanConnectionPoint {

    private String associatedClock;
    private String associatedReset;
    private int bitsPerSymbol = 8;
    private EAddrBurstUnits addressUnits;
    private int readLatency;
    private boolean tightlyCoupled;

    protected AvalonConnectionPoint(BeanElementClass<?> elementClass, boolean start) {
        super(elementClass);
        setType("avalon");
        setStart(start);
        addressUnits = start ? EAddrBurstUnits.SYMBOLS : EAddrBurstUnits.WORDS;
    }

    public String getAssociatedClock() {
        return associatedClock;
    }

    public void setAssociatedClock(String associatedClock) {
        this.associatedClock = associatedClock;
    }

    public String getAssociatedReset() {
        return associatedReset;
    }

    public void setAssociatedReset(String associatedReset) {
        this.associatedReset = associatedReset;
    }

    public int getBitsPerSymbol() {
        return bitsPerSymbol;
    }

    public void setBitsPerSymbol(int bitsPerSymbol) {
        this.bitsPerSymbol = bitsPerSymbol;
    }

    public EAddrBurstUnits getAddressUnits() {
        return addressUnits;
    }

    public void setAddressUnits(EAddrBurstUnits addressUnits) {
        this.addressUnits = addressUnits;
    }

    public int getReadLatency() {
        return readLatency;
    }

    public void setReadLatency(int readLatency) {
        this.readLatency = readLatency;
    }

    public boolean isTightlyCoupled() {
        return tightlyCoupled;
    }

    public void setTightlyCoupled(boolean tightlyCoupled) {
        this.tightlyCoupled = tightlyCoupled;
    }

    public boolean hasPortOrPortN(String role) {
        return findPortOrPortN(role) != null;
    }

    /**
     * The port with the role, else the one with the role and _n (readdata or readdata_n), else
     * null.
     */
    public IPort findPortOrPortN(String role) {
        IPort port = ElementUtils.getPortByRole(this, role);
        return port != null ? port : ElementUtils.getPortByRole(this, role + "_n");
    }

    /**
     * An Avalon point with a fixed read latency above 0.
     */
    public static boolean isFixedLatency(IConnectionPoint point) {
        return point != null && "avalon".equals(point.getType()) && ElementUtils.getValueOrNull(point, "readLatency", int.class) > 0;
    }

    public static boolean isTightlyCoupled(IConnectionPoint point) {
        return point != null && "avalon".equals(point.getType()) && ElementUtils.getValueOrNull(point, "tightlyCoupled", boolean.class);
    }

    /**
     * The wider of the readdata and writedata ports, or 0 when the point has neither.
     */
    public static int findDataWidth(IConnectionPoint point) {
        return Math.max(ElementUtils.getPortWidthByRole(point, "readdata"), ElementUtils.getPortWidthByRole(point, "writedata"));
    }

    @Override
    public boolean validateSelf(IMessageLogger logger, Set<IValidateWithFlags.Flag> flags) {
        boolean result = super.validateSelf(logger, flags);
        AvalonValidation.doSharedValidation(this, logger, flags.contains(IValidateWithFlags.Flag.EUROPA));
        return result;
    }
}

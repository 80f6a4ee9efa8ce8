/*
 * An Avalon slave with an address range. Its span is set directly by addressSpan, or follows from
 * its address port: 2^width addresses, each a symbol or, in word units, a word of the data width.
 * A slave of a bridge names the bridge's master in bridgesToMaster; a transparent bridge passes
 * addresses on unchanged.
 */
package com.torrazo.sopcmodel.avalon;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.sopcmodel.beanelement.BeanElementClass;
import com.torrazo.sopcmodel.util.ElementUtils;

public class AvalonSlaveConnectionPoint extends AvalonSlaveConnectionPointBase {

    private long addressSpan;
    private IConnectionPoint bridgesToMaster;
    private boolean transparentBridge;

    protected AvalonSlaveConnectionPoint(BeanElementClass<?> elementClass) {
        super(elementClass);
    }

    public long getAddressSpan() {
        return addressSpan;
    }

    public void setAddressSpan(long addressSpan) {
        this.addressSpan = addressSpan;
    }

    public IConnectionPoint getBridgesToMaster() {
        return bridgesToMaster;
    }

    public void setBridgesToMaster(IConnectionPoint bridgesToMaster) {
        this.bridgesToMaster = bridgesToMaster;
    }

    public boolean isTransparentBridge() {
        return transparentBridge;
    }

    public void setTransparentBridge(boolean transparentBridge) {
        this.transparentBridge = transparentBridge;
    }

    /**
     * The bytes (symbols) the slave takes in a master's address space. Example: an 8-bit address
     * port on a 32-bit slave in word units spans 256 * 4 = 1024. A slave without data ports is
     * taken to be as wide as the master.
     */
    public static long findAddressSpan(IConnectionPoint slave, int masterDataWidth) {
        long explicit = ElementUtils.getValueOrNull(slave, "addressSpan", long.class);
        if (explicit > 0) {
            return explicit;
        }
        long addresses = 1L << ElementUtils.getPortWidthByRole(slave, "address");
        if (ElementUtils.getValueOrNull(slave, "addressUnits", EAddrBurstUnits.class) == EAddrBurstUnits.SYMBOLS) {
            return addresses;
        }
        int dataWidth = findDataWidth(slave);
        if (dataWidth <= 0) {
            dataWidth = masterDataWidth;
        }
        int bitsPerSymbol = ElementUtils.getValueOrNull(slave, "bitsPerSymbol", int.class);
        if (bitsPerSymbol <= 0) {
            bitsPerSymbol = 8;
        }
        long symbolsPerWord = Math.max(1, (dataWidth + bitsPerSymbol - 1) / bitsPerSymbol);
        return addresses * symbolsPerWord;
    }
}

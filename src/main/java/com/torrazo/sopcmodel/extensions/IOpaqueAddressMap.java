/*
 * Contract with one flag, isOpaque, that an element implements to mark its address map opaque.
 */
package com.torrazo.sopcmodel.extensions;

/**
 * An element that wants its address map to be cropped can implement this
 * interface.
 * 
 * An OPAQUE address map is the equivalent of an address map for non-memory
 * devices. It's an address map is in the HDL.
 */
public interface IOpaqueAddressMap {
    
    public boolean isOpaque();
}

/*
 * Contract with a single boolean for visibility in Ptf.
 */
package com.torrazo.sopcmodel.extensions;

public interface IElementVisibleInPtf {
    public boolean isVisibleInPtf();
}

/*
 * Contract that returns display units as a single string.
 */
package com.torrazo.sopcmodel.extensions;

public interface IDisplayUnits {

    public String getDisplayUnits();

}

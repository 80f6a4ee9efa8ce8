/*
 * Contract supplying a display name and a description as strings.
 */
package com.torrazo.sopcmodel.extensions;

public interface IDisplayDetails {

    public String getDisplayName();

    public String getDescription();
}

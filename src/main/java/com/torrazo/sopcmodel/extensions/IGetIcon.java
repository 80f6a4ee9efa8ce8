/*
 * Single-method contract that returns a Swing Icon.
 */
package com.torrazo.sopcmodel.extensions;

import javax.swing.Icon;

/**
 * Gets an icon that should be displayed when the element is displayed.
 */
public interface IGetIcon {
    public Icon getIcon();
}

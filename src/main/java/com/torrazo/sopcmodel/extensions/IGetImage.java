/*
 * A display item that supplies an AWT Image, accepts a preferred width, and lets
 * PropertyChangeListeners be added and removed.
 */
package com.torrazo.sopcmodel.extensions;

import java.awt.Image;
import java.beans.PropertyChangeListener;

public interface IGetImage extends IParameterGroups2.IDisplayItem {
    public void setPreferredWidth(int width);

    public Image getImage();
    
    public void addChangeListener(PropertyChangeListener listener);

    public void removeChangeListener(PropertyChangeListener listener);
}

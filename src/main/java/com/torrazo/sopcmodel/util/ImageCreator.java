/*
 * Base of the display items that supply an image: a name, a display name, a preferred width and
 * the listeners told when the image changes. Subclasses make the image itself.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.sopcmodel.extensions.IGetImage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ImageCreator implements IGetImage {

    private final String name;
    private final String displayName;
    private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<PropertyChangeListener>();
    private int preferredWidth = -1;

    protected ImageCreator(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public List<String> getDisplayHints() {
        return new ArrayList<String>();
    }

    /**
     * The width the image should be shown at; -1 until set.
     */
    public int getPreferredWidth() {
        return preferredWidth;
    }

    @Override
    public void setPreferredWidth(int width) {
        preferredWidth = width;
    }

    @Override
    public void addChangeListener(PropertyChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeChangeListener(PropertyChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells each listener that the image changed, through an "image" event with no values.
     */
    protected void fireImageChange() {
        PropertyChangeEvent event = new PropertyChangeEvent(this, "image", null, null);
        for (PropertyChangeListener listener : listeners) {
            listener.propertyChange(event);
        }
    }
}

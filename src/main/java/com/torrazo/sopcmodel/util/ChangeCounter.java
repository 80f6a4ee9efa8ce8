/*
 * Counts the change events and property-change events it listens to, and can also record them on
 * request. Calling saveChanges turns on a log of each property change, with old and new values as
 * text. Calling saveSignature turns on a map of the latest value for each source and property, and
 * both stay off until those calls. getSignature renders that map as sorted lines for comparing
 * states, getChangeCount reads and zeroes the counter, and toString prints the count and the log.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.utilities.AltString;
import com.torrazo.utilities.Utilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ChangeCounter implements ChangeListener, PropertyChangeListener {

    private static class ChangeAsText {

        public String source;
        public String property;
        public String oldValue;
        public String newValue;
    }

    private int changeCount = 0;
    /**
     * Null until saveChanges is called; while it is null, property changes are counted but not
     * logged.
     */
    private List<ChangeAsText> changes = null;
    /**
     * Null until saveSignature is called; afterwards it holds the latest new value keyed by source
     * name and property.
     */
    private Map<String, String> values = null;

    public void saveChanges() {
        changes = new ArrayList<>();
    }
    public void saveSignature() {
        values = new HashMap<>();
    }
    
    static int neverMatches = 88;
    
    public String getSignature() {
        if (values == null) {
            // Without a saved map, each call returns a different number as text, for example 88
            // and then 89, so two such signatures never compare equal.
            return "" + neverMatches++;
        }
        String result = "";
        List<String> keys = new ArrayList<>();
        keys.addAll(values.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            String value = values.get(key);
            result += key + ":::" + value + "\n";
        }
        return result;
    }
    
   /**
    * Returns the count since the last read or reset and zeroes it, so each call reports only new
    * events.
    */
   public int getChangeCount() {
        int count = changeCount;
        changeCount = 0;
        return count;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        changeCount++;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        changeCount++;
        Object source = e.getSource();
        if (changes != null) {
            ChangeAsText cat = new ChangeAsText();
            cat.source = Utilities.getName(source);
            cat.property = e.getPropertyName();
            cat.oldValue = "" + e.getOldValue();
            cat.newValue = "" + e.getNewValue();
            changes.add(cat);
        }
        if (values != null) {
            String key = Utilities.getName(source);
            // Uses the source's string form when it has no usable name.
            if (AltString.isBlank(key)) {
                key = "" + source;
            }
            // A source named cpu changing property width gives the key cpu.width; a repeated
            // change overwrites the stored value.
            key = key + "." + e.getPropertyName();
            String value = ""+e.getNewValue();
            values.put(key, value);
        }
    }

    /**
     * Clears only the counter and the change log; the signature map is left as it is.
     */
    public void reset() {
        changeCount = 0;
        if (changes != null) {
            changes.clear();
        }
    }

    @Override
    public String toString() {
        String s = "";
        // When logging is on, the printed count is the log size, which stateChanged events do not
        // add to.
        int totalChanges = changeCount;

        if (changes != null) {
            totalChanges = changes.size();
        }

        s += String.format("change count: %d\n", totalChanges);

        if (changes != null) {
            for (ChangeAsText cat : changes) {
                s += String.format("%s.%s %s -> %s\n", cat.source, cat.property, cat.oldValue, cat.newValue);
            }

        }
        return s;
    }

    public String getChangeSignature() {
        return null;
    }
}

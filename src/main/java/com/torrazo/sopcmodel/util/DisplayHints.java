/*
 * Keeps an ordered list of display hint strings, given at construction or added later, and hands
 * out copies of it.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.sopcmodel.extensions.IDisplayHints;
import com.torrazo.utilities.AltString;

import java.util.ArrayList;
import java.util.List;

public class DisplayHints implements IDisplayHints {
    private List<String> hints;
     
    /**
     * Each argument is copied into a new list, and duplicates are kept.
     */
    public DisplayHints(String... hints) {
        this.hints = new ArrayList<>();
        for (String hint  : hints) {
            this.hints.add(hint);
        }
    }
    
    public void addDisplayHint(String hint) {
        hints.add(hint);
    }

    @Override
    public List<String> getDisplayHints() {
        // Returns a copy, so callers cannot change the stored hints through it.
        return new ArrayList<>(hints);
    }
    
    @Override
    public String toString() { 
        // Joins the hints with commas, for example TAB,COLUMNS:2.
        return AltString.join(hints, ",");
    }
}

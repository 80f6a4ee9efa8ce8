/*
 * Contract that returns display hints as a list of strings.
 */
package com.torrazo.sopcmodel.extensions;

import java.util.List;

public interface IDisplayHints {

    public List<String> getDisplayHints();

}

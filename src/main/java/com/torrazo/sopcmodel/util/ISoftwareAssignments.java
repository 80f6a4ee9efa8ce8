/*
 * Deprecated interface that exposes software assignments as a map from string keys to arbitrary
 * object values.
 */
package com.torrazo.sopcmodel.util;

import java.util.Map;

@Deprecated
public interface ISoftwareAssignments {

    @Deprecated
    Map<String, Object> getAssignments();

 }

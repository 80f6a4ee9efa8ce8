/*
 * A version of a library item.
 */
package com.torrazo.librarianinterfaces;

public interface IVersion {

    /**
     * The version as dotted numbers, such as 9.1.
     */
    public String getShortString();
}

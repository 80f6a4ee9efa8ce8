/*
 * Fixed tags that a catalog card may carry, each with a text value.
 */
package com.torrazo.librarianinterfaces;

public enum ECatalogCardTag {
    AUTHOR,
    GROUP,
    ICON,
    VISIBLE
}

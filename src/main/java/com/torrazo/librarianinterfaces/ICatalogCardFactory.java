/*
 * Marks a plug-in that makes catalog cards; ICatalogCardFactory2 adds what it asks of one.
 */
package com.torrazo.librarianinterfaces;

public interface ICatalogCardFactory {
}

/*
 * Adds to a catalog card factory a string array of file extensions.
 */
package com.torrazo.sopcmodel.extensions;

import com.torrazo.librarianinterfaces.ICatalogCardFactory;

public interface ICatalogCardFactory2 extends ICatalogCardFactory {
    
    public String[] getFileExtensions();

}

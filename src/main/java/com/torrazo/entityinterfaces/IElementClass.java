/*
 * The class of an element: its kind name and display name, and the extensions the class offers.
 */
package com.torrazo.entityinterfaces;

import com.torrazo.librarianinterfaces.IExtensible;

public interface IElementClass<T extends IElement> extends IExtensible {

    public String getName();

    public String getDisplayName();
}

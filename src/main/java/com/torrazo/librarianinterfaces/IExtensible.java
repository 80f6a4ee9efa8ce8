/*
 * An object that can hand out extension objects by interface.
 */
package com.torrazo.librarianinterfaces;

public interface IExtensible {

    /**
     * True when getExtension would return an object for this interface.
     */
    @SuppressWarnings("rawtypes")
    public boolean hasExtension(Class clazz);

    /**
     * The object that implements the interface for this one, or null.
     */
    public <T> T getExtension(Class<T> clazz);
}

/*
 * Catalog metadata of one library item, and the item itself on request.
 */
package com.torrazo.librarianinterfaces;

import java.io.File;
import java.util.Collection;
import java.util.List;

public interface ICatalogCard {

    public String getName();

    public String getDisplayName();

    public IVersion getVersion();

    public String getDescription();

    public List<String> getCategories();

    public Collection<File> getSourceFiles();

    /**
     * The kind of item, such as the element class interface, and its finer subtype.
     */
    public Class<?> getType();

    public Class<?> getSubtype();

    /**
     * The tag's value, or null when the card does not carry it.
     */
    public String getTag(ECatalogCardTag tag);

    /**
     * The item the card describes, loaded on first request.
     */
    public <T> T getObject(Class<T> clazz);
}

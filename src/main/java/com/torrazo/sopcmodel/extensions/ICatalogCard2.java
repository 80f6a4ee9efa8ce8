/*
 * Extends a catalog card with string tag lookups, a card file name, a loaded flag, document links,
 * a factory name, and a typed object lookup that takes a logger.
 */
package com.torrazo.sopcmodel.extensions;

import com.torrazo.entityinterfaces.elementclassext.IElementClassDocumentationInfo;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ICatalogCard;
import com.torrazo.librarianinterfaces.IExtensible;

import java.util.List;

public interface ICatalogCard2 extends ICatalogCard, IExtensible {

    public String getTag2(String tag);

    public List<String> getTags2();

    public String getCardFile();

    public boolean isLoaded();

    public List<IElementClassDocumentationInfo.IDocumentUrl> getDocumentUrls();

    public String getFactoryName();
    
    public <T> T getObject(Class<T> clazz, IMessageLogger logger);

}

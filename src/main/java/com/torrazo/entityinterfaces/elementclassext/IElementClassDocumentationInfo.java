/*
 * The documents that describe an element class.
 */
package com.torrazo.entityinterfaces.elementclassext;

import java.util.List;

public interface IElementClassDocumentationInfo {

    public List<IDocumentUrl> getDocumentUrls();

    /**
     * One document: a title, where it is, and what kind of document it is.
     */
    public interface IDocumentUrl {

        public enum EDocType {
            DATASHEET,
            USER_GUIDE,
            RELEASE_NOTES,
            OTHER
        }

        public String getTitle();

        public String getUrl();

        public EDocType getDocType();
    }
}

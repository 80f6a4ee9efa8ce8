/*
 * One document about an element class: a title, its address and its kind.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.elementclassext.IElementClassDocumentationInfo;

/**
 * Immutable: all three values are fixed at construction and only returned by the getters.
 */
public final class DocumentUrl implements IElementClassDocumentationInfo.IDocumentUrl {

    private final String title;
    private final String url;
    private final EDocType docType;

    public DocumentUrl(String title, String url, EDocType docType) {
        this.title = title;
        this.url = url;
        this.docType = docType;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public EDocType getDocType() {
        return docType;
    }

    @Override
    public String toString() {
        // The result reads "title (docType): url", and any null field prints as null.
        return title + " (" + docType + "): " + url;
    }
}

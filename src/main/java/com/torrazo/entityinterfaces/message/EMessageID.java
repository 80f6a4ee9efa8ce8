/*
 * What kind of problem a message reports.
 */
package com.torrazo.entityinterfaces.message;

public enum EMessageID {
    ValidationRelated,
    DuplicateName,
    IllegalName,
    IllegalValue,
    MissingConnection,
    Other
}

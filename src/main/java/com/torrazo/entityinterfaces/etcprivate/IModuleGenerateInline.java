/*
 * Marks a module that is generated inline with the system around it.
 */
package com.torrazo.entityinterfaces.etcprivate;

public interface IModuleGenerateInline {
}

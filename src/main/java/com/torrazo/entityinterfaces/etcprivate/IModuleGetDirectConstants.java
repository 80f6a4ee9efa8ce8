/*
 * Marks a module that supplies its generated constants directly.
 */
package com.torrazo.entityinterfaces.etcprivate;

public interface IModuleGetDirectConstants {
}

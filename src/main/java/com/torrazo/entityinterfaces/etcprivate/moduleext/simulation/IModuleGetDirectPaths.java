/*
 * Marks a module that supplies the paths of its simulation files directly.
 */
package com.torrazo.entityinterfaces.etcprivate.moduleext.simulation;

public interface IModuleGetDirectPaths {
}

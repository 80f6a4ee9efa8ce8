/*
 * Marks a module that generates its output files as file sets; a system accepts a module for
 * generation when it offers this or one of the other generation extensions.
 */
package com.torrazo.entityinterfaces.moduleext;

public interface IModuleGenerateFileSets {
}

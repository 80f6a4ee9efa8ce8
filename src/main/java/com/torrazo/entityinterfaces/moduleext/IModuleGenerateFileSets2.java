/*
 * Marks a module that generates its output as file sets of the second form.
 */
package com.torrazo.entityinterfaces.moduleext;

public interface IModuleGenerateFileSets2 extends IModuleGenerateFileSets {
}

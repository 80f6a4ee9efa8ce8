/*
 * Contract for an upgrade display flag, a class file, and a typed object by class.
 */
package com.torrazo.sopcmodel.extensions;

import java.io.File;

public interface IEditableElementClass {
    public boolean displayAsUpgrade();

    public File getClassFile();

    public <EO> EO getObject(Class<EO> eoClass);
}

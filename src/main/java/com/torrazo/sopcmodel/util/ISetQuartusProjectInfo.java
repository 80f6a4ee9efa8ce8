/*
 * Accepts a project's name, its directory and the Quartus root directory through three independent
 * setters.
 */
package com.torrazo.sopcmodel.util;

import java.io.File;

public interface ISetQuartusProjectInfo {

    void setProjectName(String projectName);

    void setProjectDirectory(File projectDirectory);

    void setQuartusRootDir(File quartusRootDir);
}

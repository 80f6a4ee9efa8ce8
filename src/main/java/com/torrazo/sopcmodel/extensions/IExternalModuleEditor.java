/*
 * Contract to launch an editor in ADD or EDIT mode on a file for a named module instance,
 * answering OK, CANCEL or ERROR.
 */
package com.torrazo.sopcmodel.extensions;

import com.torrazo.entityinterfaces.message.IMessageLogger;

import java.io.File;

public interface IExternalModuleEditor {
    public enum EditorType {
        ADD, EDIT
    };

    public enum Status {
        OK, CANCEL, ERROR
    };

    public Status launchEditor(EditorType type, File file, String moduleInstanceName, IMessageLogger logger);
}

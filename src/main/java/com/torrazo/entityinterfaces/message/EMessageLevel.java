/*
 * How serious a message is. Severity grows down the list, and ToDoError and Error both count as
 * errors: a check compares getSeverity() with ToDoError's.
 */
package com.torrazo.entityinterfaces.message;

public enum EMessageLevel {
    Info(0),
    Warning(1),
    ToDoError(2),
    Error(3);

    private final int severity;

    EMessageLevel(int severity) {
        this.severity = severity;
    }

    public int getSeverity() {
        return severity;
    }
}

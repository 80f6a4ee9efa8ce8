/*
 * One message about a problem: its level and kind, the object it concerns and that object's name,
 * the description, a suggestion and when it was made.
 */
package com.torrazo.entityinterfaces.message;

public interface IMessage {

    public EMessageLevel getLevel();

    public EMessageID getMessageID();

    public Object getObject();

    public String getObjectName();

    public String getProblemDescription();

    public String getSuggestion();

    /**
     * Milliseconds since the epoch.
     */
    public long getTimestamp();
}

/*
 * The IMessage of this library: a level, a kind, the object it concerns and that object's name,
 * the description and suggestion, a time, and the enum constant whose text the description was
 * made from.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;

public final class Message implements IMessage {

    private EMessageID messageID;
    private EMessageLevel level = EMessageLevel.Info;
    private Object object;
    private String objectName;
    private String problemDescription;
    private String suggestion;
    private long timestamp;
    private Enum<?> problemEnum;

    private Message() {
    }

    /**
     * A message of the given kind at level Info, stamped with the current time.
     */
    public static Message create(EMessageID messageID) {
        Message m = new Message();
        m.messageID = messageID;
        m.timestamp = System.currentTimeMillis();
        return m;
    }

    @Override
    public EMessageID getMessageID() {
        return messageID;
    }

    @Override
    public EMessageLevel getLevel() {
        return level;
    }

    public void setLevel(EMessageLevel level) {
        this.level = level;
    }

    @Override
    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    @Override
    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    @Override
    public String getProblemDescription() {
        return problemDescription;
    }

    public void setProblemDescription(String problemDescription) {
        this.problemDescription = problemDescription;
    }

    @Override
    public String getSuggestion() {
        return suggestion;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Enum<?> getProblemEnum() {
        return problemEnum;
    }

    public void setProblemEnum(Enum<?> problemEnum) {
        this.problemEnum = problemEnum;
    }

    /**
     * Level, object name and description, such as "Error: sys.cpu: ...".
     */
    @Override
    public String toString() {
        return level + ": " + (objectName == null ? "" : objectName + ": ") + problemDescription;
    }
}

/*
 * An IMessageLogger that keeps every message it receives, in order.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessage;
import com.torrazo.entityinterfaces.message.IMessageLogger;

import java.util.ArrayList;
import java.util.List;

public final class MessageLogger implements IMessageLogger {

    private final List<IMessage> messages = new ArrayList<IMessage>();

    private MessageLogger() {
    }

    public static MessageLogger create() {
        return new MessageLogger();
    }

    @Override
    public synchronized void receiveMessage(IMessage message) {
        messages.add(message);
    }

    /**
     * A copy of the messages received so far.
     */
    public synchronized List<IMessage> getMessages() {
        return new ArrayList<IMessage>(messages);
    }

    /**
     * True when some message is at least as severe as ToDoError.
     */
    public synchronized boolean hasErrors() {
        for (IMessage m : messages) {
            if (m.getLevel() != null && m.getLevel().getSeverity() >= EMessageLevel.ToDoError.getSeverity()) {
                return true;
            }
        }
        return false;
    }

    /**
     * One message a line.
     */
    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        for (IMessage m : messages) {
            sb.append(m).append('\n');
        }
        return sb.toString();
    }
}

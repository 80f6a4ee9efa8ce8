/*
 * Receives the messages that a check reports.
 */
package com.torrazo.entityinterfaces.message;

public interface IMessageLogger {

    public void receiveMessage(IMessage message);
}

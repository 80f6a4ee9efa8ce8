/*
 * Makes messages from an enum constant's text and hands them to a logger. The text is the
 * constant's toString, used as a format with the given arguments; when the culprit is an element
 * the message carries it and its name (the full name for a connection point). A null logger
 * drops the message.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.EMessageLevel;
import com.torrazo.entityinterfaces.message.IMessageLogger;

import java.util.Arrays;
import java.util.IllegalFormatException;

public final class MessageUtils {

    private MessageUtils() {
    }

    public static void errorF(IMessageLogger logger, Object culprit, EMessageID id, Enum<?> text, Object... args) {
        send(logger, EMessageLevel.Error, culprit, id, text, args);
    }

    public static void warningF(IMessageLogger logger, Object culprit, EMessageID id, Enum<?> text, Object... args) {
        send(logger, EMessageLevel.Warning, culprit, id, text, args);
    }

    /**
     * A warning about the system's validity, of kind ValidationRelated.
     */
    public static void warningValidationF(IMessageLogger logger, Object culprit, Enum<?> text, Object... args) {
        send(logger, EMessageLevel.Warning, culprit, EMessageID.ValidationRelated, text, args);
    }

    private static void send(IMessageLogger logger, EMessageLevel level, Object culprit, EMessageID id, Enum<?> text, Object[] args) {
        if (logger == null) {
            return;
        }
        Message m = Message.create(id);
        m.setLevel(level);
        m.setProblemEnum(text);
        m.setProblemDescription(format(text.toString(), args));
        if (culprit instanceof IElement) {
            m.setObject(culprit);
            if (culprit instanceof IConnectionPoint) {
                m.setObjectName(ElementUtils.getConnectionPointFullName((IConnectionPoint) culprit));
            } else {
                m.setObjectName(((IElement) culprit).getName());
            }
        }
        logger.receiveMessage(m);
    }

    /**
     * A text whose placeholders do not fit the arguments keeps its words and lists the
     * arguments after them.
     */
    private static String format(String pattern, Object[] args) {
        if (args == null || args.length == 0) {
            return pattern;
        }
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return pattern + " " + Arrays.toString(args);
        }
    }
}

/*
 * Checks shared by the connection point kinds.
 */
package com.torrazo.sopcmodel.internal.util;

import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.sopcmodel.avalon.AvalonConnectionPoint;
import com.torrazo.sopcmodel.avalon.AvalonMessages;
import com.torrazo.sopcmodel.util.ElementUtils;
import com.torrazo.sopcmodel.util.MessageUtils;

public final class ConnectionPointUtils {

    private ConnectionPointUtils() {
    }

    /**
     * A port whose width is not fixed yet (0 or less) takes it from a parameter of its module.
     */
    public static boolean isParameterizedWidth(IPort port) {
        return port != null && port.getWidth() <= 0;
    }

    /**
     * On a point that belongs to a module, associatedClock must name a clock sink of that module;
     * otherwise the point is reported, as an error or a warning.
     */
    public static boolean checkAssociatedClock(AvalonConnectionPoint point, boolean error, IMessageLogger logger) {
        if (point.getModule() == null) {
            return true;
        }
        String clockName = ElementUtils.getAssociatedClockName(point);
        IConnectionPoint clock = ElementUtils.getConnectionPoint(point.getModule(), clockName);
        if (clock != null && ElementUtils.isClockConnectionPoint(clock) && !clock.isStart()) {
            return true;
        }
        String pointName = ElementUtils.getConnectionPointFullName(point);
        if (error) {
            MessageUtils.errorF(logger, point, EMessageID.ValidationRelated, AvalonMessages.ASSOCIATED_CLOCK_INVALID, pointName, clockName);
        } else {
            MessageUtils.warningF(logger, point, EMessageID.ValidationRelated, AvalonMessages.ASSOCIATED_CLOCK_INVALID, pointName, clockName);
        }
        return false;
    }
}

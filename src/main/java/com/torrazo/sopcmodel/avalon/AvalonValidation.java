/*
 * Checks an Avalon master or slave connection point for a consistent set of signals, and logs
 * problems to the given logger instead of throwing. doSharedValidation first records which role
 * ports exist. It then runs independent checks on control signals, data widths, byteenable width,
 * burst signals and the associated clock. Most findings go through logMessage, so the caller's
 * error flag decides whether they are errors or warnings, but a few are always errors or always
 * warnings. The method returns true whatever it finds, so callers learn of problems only from the
 * logger.
 */
package com.torrazo.sopcmodel.avalon;

import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.IPort;
import com.torrazo.entityinterfaces.message.EMessageID;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.sopcmodel.internal.util.ConnectionPointUtils;
import com.torrazo.sopcmodel.util.MessageUtils;

/**
 * This class handles validation for Avalon connection points
 */
public final class AvalonValidation
{
  /**
   * Prevent instantiation
   */
  private AvalonValidation()
  {
  }


  /**
   *
   * @param cp the Avalon master or slave connection point
   * @param logger the message logger
   * @param error error or warning
   *
   */
  public static boolean doSharedValidation(AvalonConnectionPoint cp,
                                           IMessageLogger logger,
                                           boolean error)
  {
    boolean hasChipselect = cp.hasPortOrPortN("chipselect");
    boolean hasRead = cp.hasPortOrPortN("read");
    boolean hasWrite = cp.hasPortOrPortN("write");
    boolean hasReaddata = cp.hasPortOrPortN("readdata");
    boolean hasWritedata = cp.hasPortOrPortN("writedata");
    boolean hasByteenable = cp.hasPortOrPortN("byteenable");
    boolean hasReaddatavalid = cp.hasPortOrPortN("readdatavalid");
    boolean hasBurstcount = cp.hasPortOrPortN("burstcount");
    boolean hasBeginbursttransfer = cp.hasPortOrPortN("beginbursttransfer");
    boolean hasWaitrequest = cp.hasPortOrPortN("waitrequest");
    // Parsed as hasRead || (hasWrite && hasChipselect): a read signal alone, or write together
    // with chipselect, counts as read control for the readdatavalid check below.
    boolean hasReadControl = hasRead || hasWrite && hasChipselect;

    IPort readdataPort = cp.findPortOrPortN("readdata");
    IPort writedataPort = cp.findPortOrPortN("writedata");
    IPort byteenablePort = cp.findPortOrPortN("byteenable");

    // Validate control signals

    if (hasChipselect && !hasWrite && !hasRead)
    {
      logMessage(logger, cp, EMessageID.ValidationRelated, AvalonMessages.CHIPSELECT_NEEDS_READ_OR_WRITE_SIGNAL, error);
    }
    
    // With neither data port the interface can move no data, and byteenable is then reported
    // separately because it has no data to qualify.
    if (!hasReaddata && !hasWritedata)
    {
      logMessage(logger, cp, EMessageID.ValidationRelated, AvalonMessages.NEEDS_READ_WRITE_INTERFACE, error);
      
      if (hasByteenable)
      {
        logMessage(logger, cp, EMessageID.ValidationRelated, AvalonMessages.BYTEENABLE_NEEDS_READ_OR_WRITE_INTERFACE, error);
      }
    }
    
    if (!hasReaddata)
    {
      if (hasReaddatavalid)
      {
        logMessage(logger, cp, EMessageID.ValidationRelated, AvalonMessages.READDATAVALID_NEEDS_READ_INTERFACE, error);
      }
      
      // Read means nothing without readdata
      if (hasRead)
      {
        logMessage(logger, cp, EMessageID.ValidationRelated, AvalonMessages.READ_NEEDS_READ_INTERFACE, error);
      }
    }
    
    if (hasWrite && !hasWritedata)
    {
      logMessage(logger, cp, EMessageID.ValidationRelated, AvalonMessages.WRITE_NEEDS_WRITE_INTERFACE, error);
    }

    if (hasReaddatavalid && !hasReadControl)
    {
      // Always logged as an error, whatever the error flag says.
      MessageUtils.errorF(logger, cp, EMessageID.ValidationRelated, AvalonMessages.READDATAVALID_NEEDS_READ_SIGNAL);
    }

    // Validate data widths

    if (hasReaddata && hasWritedata)
    {
      // Both ports were found above, so their widths can be compared directly; for example, 32 and
      // 16 logs the mismatch with both widths as arguments.
      int readdataWidth = readdataPort.getWidth();
      int writedataWidth = writedataPort.getWidth();

      if (readdataWidth != writedataWidth)
      {
           logMessage(logger, cp, EMessageID.ValidationRelated, AvalonMessages.READDATA_AND_WRITEDATA_WIDTH_MUST_MATCH,
                                  error, readdataWidth, writedataWidth);
      }
    }

    // A missing data port counts as width -1, so Math.max picks the port that exists; with both
    // missing, dataWidth stays -1.
    int readdataWidth = (readdataPort == null) ? -1 : readdataPort.getWidth();
    int writedataWidth = (writedataPort == null) ? -1 : writedataPort.getWidth();
    int dataWidth = Math.max(readdataWidth, writedataWidth);

    // Validate byteenable
      // We only perform this widths check if our byteenable port's width is not parameterized.
    if (hasByteenable && !ConnectionPointUtils.isParameterizedWidth(byteenablePort))
    {
      int byteenableWidth = byteenablePort.getWidth();
      int bitsPerSymbol = cp.getValue("bitsPerSymbol", int.class);
      // Integer division: 32 data bits with 8 bitsPerSymbol expects 4 byteenable bits, and a
      // dataWidth of -1 truncates to 0.
      int expectedWidth = dataWidth / bitsPerSymbol;
      
      if (byteenableWidth != expectedWidth)
      {
        logMessage(logger, cp, EMessageID.ValidationRelated, AvalonMessages.INVALID_BYTEENABLE_WIDTH,
                               error, byteenableWidth, expectedWidth, bitsPerSymbol);
      }
    }

    // Validate burst-related signals

    if (hasBeginbursttransfer && !hasBurstcount)
    {
      // Always a warning, regardless of the error flag.
      MessageUtils.warningF(logger, cp, EMessageID.ValidationRelated, AvalonMessages.BEGIN_BURST_USELESS_WITHOUT_BURSTCOUNT);
    }
    
    if (hasBeginbursttransfer || hasBurstcount)
    {
      // Bursting reads require readdatavalid
      if (!hasReaddatavalid && hasReaddata)
      {
        logMessage(logger, cp, EMessageID.ValidationRelated, AvalonMessages.READ_BURST_NEEDS_READDATAVALID, error);
      }
      
      // Bursting reads require waitrequest
      if (!hasWaitrequest && hasReaddata)
      {
        logMessage(logger, cp, EMessageID.ValidationRelated, AvalonMessages.READ_BURST_NEEDS_WAITREQUEST, error);
      }
    }
    
    // Validate associated clock reference
    
    ConnectionPointUtils.checkAssociatedClock(cp, error, logger);

    // Returns true even after logging errors; results reach callers only through the logger.
    return true;
  }

  //
  // Helpers
  //

  private static void logMessage(IMessageLogger logger, IElement culprit, EMessageID messageID, Enum<?> message, boolean isError, Object... printfArgs)
  {
    // Chooses errorF or warningF from isError and passes the printf arguments through unchanged,
    // so each message template must accept the same arguments in both cases.
    if (isError)
    {
      MessageUtils.errorF(logger, culprit, messageID, message, printfArgs);
    }
    else
    {
      MessageUtils.warningF(logger, culprit, messageID, message, printfArgs);
    }
  }
}

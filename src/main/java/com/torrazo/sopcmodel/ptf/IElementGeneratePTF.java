/*
 * An element extension that writes the element's part of a system's PTF text as an AltNode tree.
 */
package com.torrazo.sopcmodel.ptf;

import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.utilities.altNode.AltNode;

public interface IElementGeneratePTF {

    public AltNode generatePTF(IMessageLogger receiver);
}

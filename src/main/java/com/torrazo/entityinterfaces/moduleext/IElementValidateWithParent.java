/*
 * An element whose validation needs the system around it. The system validates the elements this
 * one depends on first, then hands them to validateWithParent.
 */
package com.torrazo.entityinterfaces.moduleext;

import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.message.IMessageLogger;

import java.util.Collection;
import java.util.List;

public interface IElementValidateWithParent {

    public Collection<IElement> getDependencies(IModuleSystem2 system);

    public boolean validateWithParent(List<IElement> dependencies, IMessageLogger logger);
}

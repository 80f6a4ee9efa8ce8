package com.torrazo.sopcmodel.extensions;

import com.torrazo.entityinterfaces.IElement;
import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ILibrarian;

import java.util.List;

/**
 * Describes the interface to implement when defining a plug in the will replace
 * connection types when they match. The conversions are one to one meaning that
 * there is one type to be replaced and only one replacement type. The
 * getOriginalConnectionTypes and getReplacementConnectionTypes:
 * 
 * Original Replacement Name: Clock Clock Connection Types: foo1,bar1,baz1
 * foo2,bar2,baz2
 * 
 * Then essentially what I would like is for an IConnection (original) mapping
 * connection type of "foo1" to be cloned into a IConnection (replacement) that
 * has a connection type of "foo2"
 * 
 * Why: A common use case is to force the addition of a set of clocks each time
 * when a similar type of connection is added. So like in the example above if
 * you were to add a "foo1" to an interface, then a "bar1", and a "baz1" would
 * be added simulatneously and the clocks would be named after the original
 * connection type "foo1" the default clock name will be "clock". The resets
 * would be named similiarly, nondestructively and using the same rules.
 * 
 * In the end though what is most important is that: 1 foo1 riased from an
 * interface, "foo2" would be instantiated, bar1" => bar2 and baz1 => baz2
 * 
 */

public interface ITransformer extends IElement {

    /**
     * Check the original connection types
     * 
     * @return A list containing the original connection types to be replaced.
     */
    public List<String> getOriginalConnectionTypes();

    /**
     * Check the Replacement connection types
     * 
     * @return A list containing the original connection types suitable for
     *         replacement.
     */
    public List<String> getReplacementConnectionTypes();

    /**
     * This API is not for the API user this sets the librarian that is in
     * effect for a particular tansformation scan.
     * 
     * @param librarian
     *            a librarian that is needed to ensure that the replaced
     *            connection types are .ccfs.
     */
    public void setLibrarian(ILibrarian librarian);

    /**
     * This API is not for the API user this is for the SOPC tool and it is to
     * be called before a new scan sequence is to take place.
     * 
     * @param foundElements
     *            all elements instantiated within the system.
     * @param logger
     *            any problems encountered associated with this transformer. Any
     *            errors posted using this logger will terminate the scan.
     * @return a list of elements being added
     */
    public List<IElement> transform(List<IElement> foundElements, IMessageLogger logger);

}

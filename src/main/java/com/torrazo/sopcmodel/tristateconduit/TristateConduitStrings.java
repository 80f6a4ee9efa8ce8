/*
 * Enumerates the message keys used by tristate conduit checks. Each constant's text comes from a
 * StringResource lookup keyed by the constant itself, so toString gives the localized message
 * rather than the constant's identifier.
 */
package com.torrazo.sopcmodel.tristateconduit;

import com.torrazo.utilities.StringResource;

public enum TristateConduitStrings {

    CONNECTION_POINTS_OF_WRONG_TYPE,
    MISSING_SIGNAL_r,
    DUPLICATE_SIGNAL_rrl,
    MUST_HAVE_WIDTH_ONE_nr,
    WRONG_DIRECTION_nrmd,
    SUFFIX_DIRECTION_ERROR_nsdm,
    INTERFACE_MISSING_PORT_nrn,
    INTERFACE_MATCHING_WIDTHS_nnr,
    INTERFACE_DIRECTION_ERROR_nnr,
    MISSING_ROLE_TYPE_nr,
    INCORRECT_PORT_WIDTHS_nnr,
    OUTEN_ROLE_NEEDS_OUTPUT_nr,
    IN_OUT_ROLES_NEED_OUTEN_rnn,
    IS_TRANSFORMED_DESCRIPTION,
    IS_TRANSFORMED_DISPLAY_NAME,
    NO_ASSOCIATED_CLOCK,
    ;

    /**
     * Printing or concatenating a constant gives the looked-up text, so code that needs the
     * identifier must call name() instead.
     */
    @Override
    public String toString() {
        return StringResource.getResourceString(this);
    }

}

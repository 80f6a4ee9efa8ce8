/*
 * Lists the validation conditions the ensemble code can report, as enum constants. Each constant's
 * display text comes from the toString override, which passes the constant to
 * StringResource.getResourceString rather than returning its name. So renaming a constant changes
 * the key used in that lookup, while callers still compare constants by identity.
 */
package com.torrazo.sopcmodel.ensemble;

import com.torrazo.utilities.StringResource;

/**
 * These are the validation errors that *might* be possible.
 */
public enum EnsembleMessages {
        DEPENDENCY_LOOP,
        // Module names must be unique in an ensemble
        DUPLICATE_MODULE_NAMES,
        // Connection point names must be unique for a module
        DUPLICATE_CONNECTION_POINT_NAMES,
        DUPLICATE_CLOCK_DOMAIN_NAMES,
        DUPLICATE_PORT_NAMES,
        MODULE_NAME_IS_KEYWORD,
        CONNECTION_START_DANGLING,
        CONNECTION_END_DANGLING,
        // An exception was thrown while validating
        EXCEPTION_DURING_VALIDATION,
        ZERO_RATE_CLOCK,
        PIPELINE_DEPRECATED,
        ADDRESS_OVERLAP,
        ADDRESS_SURPASS,
        ADDRESS_WRONG,
        ADDRESS_LENSING,
        CANNOT_ADDRESS,
        TRANSPARENT_BRIDGE_MUSTNT_SHIFT,
        MASTER_BIGGER_THAN_BRIDGE,
        ILLEGAL_FANNING,
        ADDRESS_BRIDGE_UNCERTAIN,
        CONFORM_CONFORM_CONFORM,
        UNSUPPORTED_DEVICE_FAMILY,
        CLASSIC_ONLY_TERMINATES_TO_ZERO,
        MODULE_GENMAN_SUPPORT_NO,
        MODULE_INSTANTIATE_IN_SYSTEM_FALSE_NO_SUPPORT_10_1,
        MODULE_VALIDATE_WITH_PARENT_UNSUPPORT,
        NOT_SINGLE_MODULE_SYSTEM,
        SOPC_CANT_DO_RESET_CONNECTIONS,
        GLOBAL_RESET_IS_ON,
        SOPC_GETS_GLOBAL_BUS_ALWAYS,
        CANNOT_CONNECT_AND_EXPORT,
        SYSTEM_INFO_TYPE_WRONG,
        IGNORED_RESET_CONNECTIONS,
        CANNOT_USE_OLD_TRISTATE_WITH_NEW_RESETS,
        ORPHAN_SINK, 
        MISSING_CONTROLLER_CLOCK_SOURCE,
        MUST_HAVE_ASSOCIATED_RESET,
        RESET_LOOP,
        QSYS_NO_LIKEE_CLASSIC,
        TC_MUST_CONNECT_TO_SAME_CLOCKS,
        TC_ASS_CLOCK_CP_IS_NOT_CLOCK,
        /**
         * The semicolon ends the constant list. Every constant above shares the single toString
         * override that follows.
         */
        TC_ASS_CLOCK_CP_INVALID;
        // ****************************************************************
        @Override public String toString  () {return StringResource.getResourceString (this);}
        // ****************************************************************
    }

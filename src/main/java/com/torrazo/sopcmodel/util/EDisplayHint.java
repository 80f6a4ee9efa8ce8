/*
 * Lists the known display hints, each tagged with the kind of value it carries and whether that
 * value must be given.
 */
package com.torrazo.sopcmodel.util;

public enum EDisplayHint {
    BOOLEAN(EHintValue.NONE),
    RADIO(EHintValue.NONE),
    HEXADECIMAL(EHintValue.NONE),
    /**
     * FILE carries a list value but may appear without one.
     */
    FILE(EHintValue.LIST, false),
    COLUMNS(EHintValue.INTEGER),
    ROWS(EHintValue.INTEGER),
    EDITABLE(EHintValue.NONE),
    TEXT(EHintValue.STRING),
    COLLAPSED(EHintValue.NONE),
    TAB(EHintValue.NONE),
    TABLE(EHintValue.NONE),
    FIXED_SIZE(EHintValue.NONE),
    WIDTH(EHintValue.INTEGER),
    GROW(EHintValue.NONE),
    BIT_WIDTH(EHintValue.INTEGER),
    ;

    private EHintValue value;
    private boolean valueRequired;
    
    /**
     * A hint that carries a value requires it unless it is declared otherwise.
     */
    EDisplayHint(EHintValue value) {
        this(value, true);
    }
    
    EDisplayHint(EHintValue value, boolean required) {
        this.value = value;
        // A hint of kind NONE never requires a value, whatever flag is passed.
        this.valueRequired = (value == EHintValue.NONE ? false : required);
    }
    
    public EHintValue getValue() {
        return value;
    }
    
    public boolean isValueRequired() {
        return valueRequired;
    }
    
    public enum EHintValue {
        NONE, INTEGER, STRING, LIST
    }
}

/*
 * Units in which timing parameter values are expressed.
 */
package com.torrazo.sopcmodel.avalon;

/**
 * Types of units used in timing parameters
 */
public enum TimingUnits
{
    Cycles,
    Nanoseconds;
}

/*
 * Units in which Avalon address and burst count values are counted.
 */
package com.torrazo.sopcmodel.avalon;

/**
 * Avalon address/burst count units.
 */
public enum EAddrBurstUnits
{
  SYMBOLS, // symbol count
  WORDS;   // word count
}

/*
 * A single lookup that maps a key to a port interface name string.
 */
package com.torrazo.sopcmodel.extensions;

/**
 * If a module specifies an interface in the system.ptf with a name that
 * is DIFFERENT from its name in the rtl then the name (the key) should
 * be translated for cases where ports are needed. 
 */
public interface IModuleSpecifyPortPtfLocation {
    public String getPortInterfaceName(String key);
}

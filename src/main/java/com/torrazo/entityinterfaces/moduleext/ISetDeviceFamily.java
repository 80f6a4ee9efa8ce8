/*
 * An element that is told the device family of the system it is in.
 */
package com.torrazo.entityinterfaces.moduleext;

public interface ISetDeviceFamily {

    public void setDeviceFamily(IDeviceFamily deviceFamily);
}

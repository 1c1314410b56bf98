/*
 * Plain holder of three strings naming a USB interface, its class and its endpoint, filled by the
 * three-argument constructor or field by field.
 */
package com.garnerel.audio.bean;

public class UsbInterfaceInfo {
    public String interfaceName;
    public String className;
    public String endpointName;

    public UsbInterfaceInfo() {
    }

    public UsbInterfaceInfo (String _interfaceName, String _className, String _endpointName) {
        this.interfaceName = _interfaceName;
        this.className = _className;
        this.endpointName = _endpointName;
    }
}

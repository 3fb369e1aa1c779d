/*
 * Stand-in for Connect SDK (com.connectsdk), which the registry does not serve, and for the TVs it
 * talks to, which are devices: not rebuilt. Only the members the app calls.
 * One service a device offers, known by its name ("Chromecast", "DLNA", "Roku", ...).
 */
package com.connectsdk.service;

public class DeviceService {
    public enum PairingType { NONE, FIRST_SCREEN, PIN_CODE, MIXED }

    private final String serviceName;

    public DeviceService(String serviceName) { this.serviceName = serviceName; }

    public String getServiceName() { return serviceName; }
}

/*
 * Stand-in for Connect SDK (com.connectsdk), which the registry does not serve, and for the TVs it
 * talks to, which are devices: not rebuilt. Only the members the app calls.
 */
package com.connectsdk.service;

public class CastService extends DeviceService {
    private static String applicationID;

    public CastService(String serviceName) { super(serviceName); }

    public static void setApplicationID(String id) { applicationID = id; }

    public static String getApplicationID() { return applicationID; }
}

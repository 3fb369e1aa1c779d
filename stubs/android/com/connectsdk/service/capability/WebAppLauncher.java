/*
 * Stand-in for Connect SDK (com.connectsdk), which the registry does not serve, and for the TVs it
 * talks to, which are devices: not rebuilt. Only the members the app calls.
 */
package com.connectsdk.service.capability;

import com.connectsdk.service.sessions.WebAppSession;

public interface WebAppLauncher extends CapabilityMethods {
    void launchWebApp(String webAppId, boolean relaunchIfRunning, WebAppSession.LaunchListener listener);
}

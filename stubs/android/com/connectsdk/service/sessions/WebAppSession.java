/*
 * Stand-in for Connect SDK (com.connectsdk), which the registry does not serve, and for the TVs it
 * talks to, which are devices: not rebuilt. Only the members the app calls.
 */
package com.connectsdk.service.sessions;

import com.connectsdk.service.capability.listeners.ResponseListener;

public class WebAppSession {
    public final String webAppId;

    public WebAppSession(String webAppId) { this.webAppId = webAppId; }

    public interface LaunchListener extends ResponseListener<WebAppSession> {
    }
}

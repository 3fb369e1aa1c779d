/*
 * Stand-in for Connect SDK (com.connectsdk), which the registry does not serve, and for the TVs it
 * talks to, which are devices: not rebuilt. Only the members the app calls.
 * A subtitle track: its URL and MIME type.
 */
package com.connectsdk.core;

public class SubtitleInfo {
    private final String url, mimeType;

    public SubtitleInfo(String url, String mimeType) {
        this.url = url;
        this.mimeType = mimeType;
    }

    public String getUrl() { return url; }

    public String getMimeType() { return mimeType; }
}

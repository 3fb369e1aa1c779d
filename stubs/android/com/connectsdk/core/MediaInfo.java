/*
 * Stand-in for Connect SDK (com.connectsdk), which the registry does not serve, and for the TVs it
 * talks to, which are devices: not rebuilt. Only the members the app calls.
 * What a device is told to play.
 */
package com.connectsdk.core;

import java.util.ArrayList;
import java.util.List;

public class MediaInfo {
    private final String url, mimeType;
    private String title, description;
    private final List<ImageInfo> images = new ArrayList<>();
    private SubtitleInfo subtitleInfo;

    private MediaInfo(String url, String mimeType) {
        this.url = url;
        this.mimeType = mimeType;
    }

    public String getUrl() { return url; }

    public String getMimeType() { return mimeType; }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public List<ImageInfo> getImages() { return images; }

    public SubtitleInfo getSubtitleInfo() { return subtitleInfo; }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String url, String mimeType) { info = new MediaInfo(url, mimeType); }

        public Builder setTitle(String title) { info.title = title; return this; }

        public Builder setDescription(String description) { info.description = description; return this; }

        public Builder setIcon(String iconUrl) {
            info.images.clear();
            if (iconUrl != null) info.images.add(new ImageInfo(iconUrl));
            return this;
        }

        public Builder setSubtitleInfo(SubtitleInfo subtitleInfo) { info.subtitleInfo = subtitleInfo; return this; }

        public MediaInfo build() { return info; }
    }
}

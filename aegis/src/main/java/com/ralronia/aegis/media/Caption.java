package com.ralronia.aegis.media;

/**
 * One WebVTT caption file of a video.
 */
public final class Caption {

    private final String url;
    private final String lang;
    private final String label;
    private final boolean isDefault;
    private final String captionName;

    public Caption(String url, String lang, String label, boolean isDefault, String captionName) {
        this.url = url;
        this.lang = lang;
        this.label = label;
        this.isDefault = isDefault;
        this.captionName = captionName;
    }

    /** The caption file: a URL, or a file path for downloaded captions. */
    public String getUrl() {
        return url;
    }

    public String getLang() {
        return lang;
    }

    public String getLabel() {
        return label;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public String getCaptionName() {
        return captionName;
    }
}

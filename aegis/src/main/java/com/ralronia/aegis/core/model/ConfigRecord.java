/*
 * Mutable holder for five configuration values: license URL, media id, session token, offline flag
 * and theme. It has plain getters and setters and does no validation, so the strings start as null
 * and the offline flag starts as false until they are set.
 */
package com.ralronia.aegis.core.model;

public class ConfigRecord {

    private String licenseUrl;

    private String mediaId;

    private String sessionToken;

    private boolean offline;

    private String theme;

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public void setLicenseUrl(String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }
}

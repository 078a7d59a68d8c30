/*
 * Holds playback info, a token and a numeric code in public fields. The code has a setter but no
 * getter, so it can only be read through the public field.
 */
package com.ralronia.aegis.core.model;

public class SessionRecord {

    public String playbackInfo;

    public String token;

    public Integer code;

    public String getPlaybackInfo() {
        return playbackInfo;
    }

    public void setPlaybackInfo(String playbackInfo) {
        this.playbackInfo = playbackInfo;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setCode(Integer code) {
        this.code = code;
    }
}

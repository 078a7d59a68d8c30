package com.ralronia.aegis.player;

import java.util.Map;

/**
 * What a player loads: the video and the credentials that let it play. Build one with
 * {@link Builder}.
 */
public final class VdoInitParams {

    /** the one-time password the licence server takes; null with a token */
    public final String otp;
    /** the token (a JWT) or OTP the SDK authenticates with */
    public final String token;
    /** Base64 JSON carrying the video id (see PlaybackUtil.decodeVideoId) */
    public final String playbackInfo;
    /** the video id */
    public final String mediaId;
    /** the language of the meta and the player's texts; null for the device's language */
    public final String languageCode;
    /** player settings that replace those of the meta; null for none */
    public final Map<String, String> configMap;

    private VdoInitParams(Builder builder) {
        this.otp = builder.otp;
        this.token = builder.token;
        this.playbackInfo = builder.playbackInfo;
        this.mediaId = builder.mediaId;
        this.languageCode = builder.languageCode;
        this.configMap = builder.configMap;
    }

    public static final class Builder {
        private String otp;
        private String token;
        private String playbackInfo;
        private String mediaId;
        private String languageCode;
        private Map<String, String> configMap;

        /** Plays with an OTP (the token the SDK authenticates with) and its playbackInfo. */
        public Builder setOtp(String otp) {
            this.otp = otp;
            this.token = otp;
            return this;
        }

        public Builder setPlaybackInfo(String playbackInfo) {
            this.playbackInfo = playbackInfo;
            return this;
        }

        public Builder setVideoId(String videoId) {
            this.mediaId = videoId;
            return this;
        }

        public Builder setPlayerLanguage(String languageCode) {
            this.languageCode = languageCode;
            return this;
        }

        public VdoInitParams build() {
            return new VdoInitParams(this);
        }
    }
}

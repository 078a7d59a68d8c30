/*
 * Declares static native methods, implemented outside Java through JNI, for creating an engine and
 * a live or file-based streaming player and controlling its playback, position, discontinuity and
 * queueing.
 */
package com.ralronia.aegis.player.internal;

/**
 * The class is final and every member is static, so callers reach these methods through the class
 * name.
 */
public final class NativeOPIntf {
    public static native void createEngine(Object signature, String library, boolean isAudioEnabled);

    public static native boolean createStreamingMediaPlayer();

    public static native boolean createOfflineStreamingMediaPlayer(String offlineFilePath, long startPosition);

    public static native void setPlayingStreamingMediaPlayer(boolean playing);

    public static native void rewindStreamingMediaPlayer();

    public static native int getPosition();

    public static native int setPosition(long position);

    public static native void setDiscontinuity(boolean discontinuitySet);

    public static native int getPlayState();

    public static native boolean forceEnqueue();
}

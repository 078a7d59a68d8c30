/*
 * Describes a media source as a type plus either an otp, or a local video id together with a
 * directory.
 */
package com.ralronia.aegis.player.internal;

/**
 * Specification for media source.
 */
public class SourceSpec {
	final static public int SOURCE_TYPE_CUSTOM = 0;
	final static public int SOURCE_TYPE_ONLINE = 1;
	final static public int SOURCE_TYPE_LOCAL = 11;

	public final int sourceType;
	public final String otp; // todo - change to play token
	public final String videoId;
	public final String directory;

	public SourceSpec(String otp) {
		// Builds an online spec with no video id and no directory.
		this(SOURCE_TYPE_ONLINE, otp, null);
	}

	/**
	 * The type decides which fields are filled: online keeps otpOrVideoId as otp, local keeps it
	 * as videoId along with directory, and any other type, SOURCE_TYPE_CUSTOM included, leaves all
	 * three null.
	 */
	public SourceSpec(int sourceType, String otpOrVideoId, String directory) {
		this.sourceType = sourceType;

		// eval spec
		switch (sourceType) {
			case SOURCE_TYPE_ONLINE:
				otp = otpOrVideoId;
				videoId = null;
				this.directory = null;
				break;
			case SOURCE_TYPE_LOCAL:
				videoId = otpOrVideoId;
				this.directory = directory;
				otp = null;
				break;
			default:
				videoId = otp = this.directory = null;
		}
	}

}

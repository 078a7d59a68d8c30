/*
 * Immutable outcome of opening a media source: whether it opened, the meta string, an HTTP-style
 * code and the player's initialization result.
 */
package com.ralronia.aegis.player.internal;

import com.ralronia.aegis.player.VdoPlayer;

/**
 * Result of querying a source i.e. opening source.
 */
public final class SourceQueryResult {

	public final boolean opened;
	public final String meta;
	public final int httpErrCode;
	public final VdoPlayer.InitializationResult initResult;

	/**
	 * The one-argument form marks success with code 200 and SUCCESS; failures use the
	 * four-argument form, as FileDataLoader does with code -1.
	 */
	public SourceQueryResult(String meta) {
		this(true, meta, 200, VdoPlayer.InitializationResult.SUCCESS);
	}

	public SourceQueryResult(boolean opened, String meta, int httpErrCode, VdoPlayer.InitializationResult initResult) {
		this.opened = opened;
		this.meta = meta;
		this.httpErrCode = httpErrCode;
		this.initResult = initResult;
	}
}

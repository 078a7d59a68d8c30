package com.ralronia.aegis.player.internal;

import android.content.Context;

import java.io.IOException;

/**
 * Extracts video data either from network or local storage and returns it.
 *
 * Dispatches onFragmentLoaded(int bitrate, int fragIndex, Result result) to listener upon completion.
 */
public interface DataLoader {

	public interface OnDataLoadedListener {
		public void onFragmentLoaded(int bitrate, int fragIndex, Result result);
	}

	/**
	 * Holds either data (hasData true, httpErrCode -1, no exception) or a failure (data null, an
	 * error code and an exception).
	 */
	public class Result {
		public final boolean hasData;
		public final byte[] data;
		public final int httpErrCode;
		public final Exception exception;

		public Result(byte[] data) {
			hasData = true;
			this.data = data;
			httpErrCode = -1;
			exception = null;
		}

		/**
		 * FileDataLoader passes -1 as httpErrCode for failures that involve no HTTP request.
		 */
		public Result(int httpErrCode, Exception exception) {
			hasData = false;
			data = null;
			this.httpErrCode = httpErrCode;
			this.exception = exception;
		}
	}

	/**
	 * Loads the video specified in the source spec, and returns its meta data
	 * including lengths of individual fragments.
	 *
	 * @param sourceSpec specification detailing the source to be used
	 * @return query result meta data along with source open result
	 * @throws IOException if host not reachable or due to malformed response
	 */
	public SourceQueryResult openSource(Context context, SourceSpec sourceSpec) throws IOException;
	/**
	 * The outcome arrives through the listener, not a return value. FileDataLoader calls it on its
	 * own handler thread.
	 */
	public void loadFragment(int bitrate, int fragIndex, OnDataLoadedListener listener);
	public void cancelLoad(int bitrate, int[] segmentIndices);
	public void cancelAll(int bitrate);
	public void close();

}

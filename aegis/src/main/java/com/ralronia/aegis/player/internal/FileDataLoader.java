/*
 * Serves video fragments from one local file whose layout is described by a row in the offlineVdos
 * database table. openSource reads that row into a JSON object with queryMeta and reshapes it with
 * buildMeta into the meta string handed back. It keeps the single bitrate and the per-fragment
 * byte lengths, opens the file read-only and starts a handler thread. loadFragment posts requests
 * to that thread, and each request is answered through its listener with bytes located by summing
 * the lengths of the earlier fragments. close shuts the file and sets the closed flag under the
 * same lock that loads take, so later loads report an IOException result.
 */
package com.ralronia.aegis.player.internal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.ralronia.aegis.player.VdoDbHelper;
import com.ralronia.aegis.player.VdoPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileDataLoader implements DataLoader {

	private final String tag = "FileDL";
	private RandomAccessFile file;
	private HandlerThread thread;
	private Handler handler;
	/**
	 * The only bitrate the open source holds; loads at any other bitrate are refused.
	 */
	private int bitrate = 0;
	/**
	 * Byte length of each fragment in file order; fragment i starts at the sum of entries 0 to
	 * i-1.
	 */
	private int[] fragLengths;
	/**
	 * Guarded by this; set by close and checked before every load.
	 */
	private boolean closed = false;

	@Override
	public SourceQueryResult openSource(Context context, SourceSpec sourceSpec) throws IOException {
		// open file, create handler thread and wait for requests
		final String filePath;
		final String videoId = sourceSpec.videoId;
		JSONObject meta;
		try {
			// A video id with no row gives null meta and so MEDIA_SOURCE_INVALID below, while a
			// row that cannot be read gives ERROR_PARSING_META.
			meta = queryMeta(context, videoId);
		} catch (SQLiteException e) {
			VdoUtils.Loge(tag, Log.getStackTraceString(e));
			return errorResult(null, VdoPlayer.InitializationResult.MEDIA_SOURCE_INVALID);
		} catch (MetaParseException e) {
			VdoUtils.Loge(tag, Log.getStackTraceString(e));
			return errorResult(null, VdoPlayer.InitializationResult.ERROR_PARSING_META);
		}

		if (meta == null) {
			return errorResult(null, VdoPlayer.InitializationResult.MEDIA_SOURCE_INVALID);
		}
		final JSONObject cookedMeta;
		try {
			// The buildMeta string is what the caller receives; it is parsed back here so that
			// status and filePath can be read from it.
			cookedMeta = new JSONObject(buildMeta(meta));
		} catch (JSONException e) {
			VdoUtils.Loge(tag, Log.getStackTraceString(e));
			return errorResult(meta.toString(), VdoPlayer.InitializationResult.ERROR_PARSING_META);
		}

		try {
			// status holds the row's downloadStatus column; only the value 1 lets the source open.
			if (cookedMeta.getInt("status") != 1) {
				VdoUtils.Loge(tag, "source not ready");
				return errorResult(cookedMeta.toString(), VdoPlayer.InitializationResult.MEDIA_SOURCE_INVALID);
			}
			// Bitrate and fragment lengths come from the raw row, not from cookedMeta, because
			// buildMeta keeps bitrate only as an array and leaves fragLengths out.
			bitrate = meta.getInt("bitrate");
			// The fragLenArray column holds a JSON array as text; for example, "[100,250,80]"
			// gives fragLengths {100, 250, 80}.
			JSONArray fragLengths_json = new JSONArray(meta.getString("fragLengths"));
			fragLengths = new int[fragLengths_json.length()];
			for (int i = 0; i < fragLengths_json.length(); i++) fragLengths[i] = fragLengths_json.getInt(i);
			filePath = cookedMeta.getString("filePath");
		} catch (JSONException e) {
			return errorResult(cookedMeta.toString(), VdoPlayer.InitializationResult.ERROR_PARSING_META);
		}

		try {
			// If the file cannot be opened, the method returns before any thread is started.
			file = new RandomAccessFile(filePath, "r");
		} catch (FileNotFoundException | SecurityException e) {
			VdoUtils.Loge(tag, Log.getStackTraceString(e));
			return errorResult(cookedMeta.toString(), VdoPlayer.InitializationResult.MEDIA_SOURCE_INVALID);
		}

		// The thread and handler are created only after every check passes, so loadFragment and
		// cancelAll may be called only after openSource has returned an opened result.
		thread = new HandlerThread("FileDl");
		thread.start();
		handler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handleLoaderMessage(msg);
			}
		};
		// Reset so that an openSource after close serves loads again.
		closed = false;
		return new SourceQueryResult(cookedMeta.toString());
	}


	@Override
	public void loadFragment(int bitrate, int fragIndex, OnDataLoadedListener listener) {
		// what=1 marks a fragment load; bitrate and fragIndex travel in arg1 and arg2 and the
		// listener in obj, which handleLoaderMessage reads back.
		handler.obtainMessage(1, bitrate, fragIndex, listener).sendToTarget();
	}

	@Override
	public void cancelLoad(int bitrate, int[] segmentIndices) {
		// TODO - if needed
	}

	@Override
	public void cancelAll(int bitrate) {
		// Drops every queued load whatever the bitrate, because only one bitrate is served; the
		// listeners of dropped loads are never called, and a load already running still finishes.
		handler.removeMessages(1);
	}

	@Override
	public void close() {
		VdoUtils.Logv(tag, "close");
		// Locking on this matches the synchronized loadFragmentLocked, so the file cannot be
		// closed between a seek and its read.
		synchronized (this) {
			try {
				if (file != null) file.close();
			} catch (IOException e) {
				VdoUtils.Loge(tag, Log.getStackTraceString(e));
			}
			closed = true;
		}
		// quitSafely still delivers loads already queued, so they get the closed result.
		if (thread != null) thread.quitSafely();
	}

	private void handleLoaderMessage(Message msg) {
		if (msg.what == 1) {
			OnDataLoadedListener listener = (OnDataLoadedListener) msg.obj;
			loadFragmentLocked(msg.arg1, msg.arg2, listener);	// msg.arg1 => bitrate, msg.arg2 => segmentIndex
			return;
		}
		// Any other message code is only logged; no listener is called.
		Log.wtf(tag, "unknown msg: " + msg.what);
	}

	/**
	 * Loads segment data for given index in current media source.
	 *
	 * Assumes that the input is validated for source open before use.
	 *
	 * @param bitrate     bitrate at which to get
	 * @param fragIndex fragment index
	 */
	private synchronized void loadFragmentLocked(int bitrate, int fragIndex, OnDataLoadedListener listener) {
		VdoUtils.Logv(tag, "load frag: " + bitrate + "_" + fragIndex);
		// A load queued before close still runs on the thread, and it gets an IOException result
		// here instead of touching the closed file.
		if (closed) {
			listener.onFragmentLoaded(bitrate, fragIndex, new Result(-1, new IOException()));
			return;
		}

		// get data
		if (bitrate != this.bitrate || fragIndex < 0 || fragIndex > fragLengths.length - 1) {
			// A wrong bitrate, or an index outside 0 to fragLengths.length-1, gets an
			// IllegalArgumentException result without the file being read.
			listener.onFragmentLoaded(bitrate, fragIndex, new Result(-1, new IllegalArgumentException()));
			return;
		}

		try {
			// With fragLengths {100, 250, 80}, fragment 2 starts at cumulativeOffset(fragLengths,
			// 1) = 100 + 250 = 350 and reads 80 bytes; fragment 0 starts at 0 without the call,
			// since cumulativeOffset rejects index -1.
			int fileOffset = fragIndex == 0 ? 0 : cumulativeOffset(fragLengths, fragIndex - 1);
			file.seek(fileOffset);
		} catch (IllegalArgumentException | IOException e) {
			VdoUtils.Loge(tag, Log.getStackTraceString(e));
			listener.onFragmentLoaded(bitrate, fragIndex, new Result(-1, e));
			return;
		}
		int recordLength = fragLengths[fragIndex];
		byte[] outputData = new byte[recordLength];

		try {
			// A single read call is made, and a short count, such as at end of file, is reported
			// as an IOException result, never as partial data.
			if (file.read(outputData, 0, recordLength) != recordLength) {
				listener.onFragmentLoaded(bitrate, fragIndex, new Result(-1, new IOException()));
				return;
			}
			listener.onFragmentLoaded(bitrate, fragIndex, new Result(outputData));
		} catch (IOException e) {
			VdoUtils.Loge(tag, Log.getStackTraceString(e));
			listener.onFragmentLoaded(bitrate, fragIndex, new Result(-1, e));
		}
	}

	private static class MetaParseException extends Exception {
		MetaParseException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}

	/**
	 * Queries meta data corresponding to video id from offline id table.
	 *
	 * @return JSONObject reference to meta data, null if video id not found
	 */
	private JSONObject queryMeta(Context context, String videoId) throws SQLiteException, MetaParseException {
		JSONObject output = new JSONObject();

		VdoDbHelper dbHelper = new VdoDbHelper(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] reqColumns = {"filePath" ,"title" ,"description" ,"duration" ,"downloadStatus"
		,"status" ,"mobileReso" ,"fragmentCount" ,"timesArray" ,"fragLenArray"};
		String selection = "videoId = ?";
		String[] selectionArgs = {videoId};
		String sortOrder = "downloadStatus DESC";	// should have only 1 entry
		Cursor cursor;
		// Only the first matching row is used, through moveToFirst below.
		cursor = db.query("offlineVdos", reqColumns, selection, selectionArgs, null, null, null);

		// A null cursor closes the database and throws SQLiteException, which openSource maps to
		// MEDIA_SOURCE_INVALID.
		if (cursor == null) {
			db.close();
			throw new SQLiteException("Returned null cursor");
		}

		if (!cursor.moveToFirst()) {
			// it doesn't contain the video id
			VdoUtils.Loge(tag, "Alert! Returned cursor is empty.");
			cursor.close();
			db.close();
			return null;
		}

		// use column names so as to support changes in table column order
		try {
			// getColumnIndexOrThrow throws IllegalArgumentException for a missing column, which is
			// rethrown below as MetaParseException.
			output.put("filePath", cursor.getString(cursor.getColumnIndexOrThrow("filePath")));
			output.put("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
			output.put("description", cursor.getString(cursor.getColumnIndexOrThrow("description")));
			output.put("duration", cursor.getInt(cursor.getColumnIndexOrThrow("duration")));
			// downloadStatus is stored under the key status, which openSource later requires to be
			// 1.
			output.put("status", cursor.getInt(cursor.getColumnIndexOrThrow("downloadStatus")));
			// mobileReso is read as text and parsed to int; non-numeric text raises
			// NumberFormatException and then MetaParseException.
			output.put("bitrate", Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("mobileReso"))).intValue());
			output.put("fcount", cursor.getInt(cursor.getColumnIndexOrThrow("fragmentCount")));
			output.put("fragTimes", cursor.getString(cursor.getColumnIndexOrThrow("timesArray")));
			output.put("fragLengths", cursor.getString(cursor.getColumnIndexOrThrow("fragLenArray")));
		} catch (NumberFormatException | JSONException e) {
			throw new MetaParseException(e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			VdoUtils.Loge(tag, "Error! Illegal db format: " + Log.getStackTraceString(e));
			throw new MetaParseException(e.getMessage(), e);
		} finally {
			// The cursor and database are closed here on success and on every exception path.
			cursor.close();
			db.close();
		}
		try {
			// toString(4) pretty-prints with an indent of 4 for the debug log; a failure here is
			// only logged and the meta is still returned.
			VdoUtils.Logd(tag, output.toString(4));
		} catch (JSONException e) {
			VdoUtils.Loge(tag, Log.getStackTraceString(e));
		}
		return output;
	}

	private SourceQueryResult errorResult(String meta, VdoPlayer.InitializationResult initResult) {
		// Failure results carry opened=false and httpErrCode -1; meta is null when nothing was
		// parsed yet.
		return new SourceQueryResult(false, meta, -1, initResult);
	}

	/**
	 * Builds CookedMeta i.e. meta data string from database stored JSONObject.
	 * Points are only written for the single stored bitrate.
	 */
	private static String buildMeta(JSONObject jsonObject) throws JSONException {
		if (jsonObject == null) return null;

		JSONObject output = new JSONObject();
		output.put("filePath", jsonObject.getString("filePath"));	// filePath aka offlinePath
		output.put("title", jsonObject.getString("title"));
		output.put("description", jsonObject.getString("description"));
		output.put("duration", jsonObject.getInt("duration"));
		output.put("status", jsonObject.getInt("status"));
		int bitrate = jsonObject.getInt("bitrate");

		// For bitrate 480 this writes "bitrate":[480] and
		// "points":{"480":{"fragmentCount":…,"times":[…]}}; times is parsed from the fragTimes
		// text, so it is a nested array, not a string.
		output.put("bitrate", (new JSONArray()).put(bitrate));
		JSONObject pointObject = new JSONObject();
		pointObject.put("fragmentCount", jsonObject.getInt("fcount"));
		pointObject.put("times", new JSONArray(jsonObject.getString("fragTimes")));
		JSONObject points = new JSONObject();
		points.put(String.valueOf(bitrate), pointObject);
		output.put("points", points);

		return output.toString();
	}

	/**
	 * Returns cumulative byte offset till given fragIndex (inclusive).
	 * Lengths of corresponding fragments need to be provided.
	 *
	 * @param fragLengths array of fragment ordered lengths
	 * @param fragIndex   index of the fragment
	 * @return cumulative byte offset till fragment
	 */
	private static int cumulativeOffset(int[] fragLengths, int fragIndex) {
		// A bad index throws IllegalArgumentException, which loadFragmentLocked catches together
		// with IOException.
		if (fragLengths == null || fragIndex < 0 || fragIndex > fragLengths.length - 1) throw new IllegalArgumentException();
		int length = 0;
		// The sum is inclusive: index 1 over {100, 250, 80} gives 350.
		for (int i = 0; i <= fragIndex; i++) {
			length += fragLengths[i];
		}
		return length;
	}



}

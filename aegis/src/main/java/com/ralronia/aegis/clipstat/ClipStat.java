package com.ralronia.aegis.clipstat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Static factories and a persisted viewer id. Each getSessionHandler call builds a new
 * SessionHandlerImpl; nothing is cached between calls.
 */
public class ClipStat {

	interface ViewerListener {
		public void onViewer(String viewer);
	}

	public static SessionHandler getSessionHandler(String viewer, String otp) throws SessionHandler.SessionHandlerException {
		return new SessionHandlerImpl(viewer, otp);
	}

	public static SessionHandler getSessionHandler(String viewer, String otp,
	                                               SessionHandler.BeatCallback beatCallback) throws SessionHandler.SessionHandlerException {
		return new SessionHandlerImpl(viewer, otp, beatCallback);
	}

	public static SessionHandler getSessionHandler(String viewer, String otp,
	                                               SessionHandler.BeatCallback beatCallback,
	                                               int beatIntervalMs
	) throws SessionHandler.SessionHandlerException {
		return new SessionHandlerImpl(viewer, otp, beatCallback, beatIntervalMs);
	}



	/**
	 * Generate or retrieve a viewer identifier that can be used in place of a unique identifier
	 * for the viewer. This identifier is not guaranteed to be unique.
	 */
	public static String getViewer(Context context) {
		// Without a context nothing can be stored, so every call returns a fresh random id.
		if (context == null) {
			return generateViewerId();
		}

		// save in shared preferences
		SharedPreferences sharedPreferences =
				context.getSharedPreferences("com_ralronia_aegis", Context.MODE_PRIVATE);
		String viewer = sharedPreferences.getString("clipstat_viewer", null);
		// A stored value of any length other than 32 is treated as absent and replaced.
		if (viewer == null || viewer.length() != 32) {
			// generate and save viewer id
			viewer = generateViewerId();
			// apply() writes in the background; the id returned below is usable before the write
			// completes.
			sharedPreferences.edit().putString("clipstat_viewer", viewer).apply();
		}
		return viewer;
	}

	public static String getCSRefUrl(Context context) {
		// The result always starts with "android:"; "NA" stands in when there is no context or no
		// package name.
		if (context == null) {
			return "android:NA";
		}

		String identifier = context.getPackageName();
		if (identifier == null) {
			identifier = "NA";
		}
		return "android:" + identifier;
	}

	/**
	 * Generate a 32 char hex viewer id.
	 */
	private static String generateViewerId() {
		// A UUID string is 36 chars including 4 dashes. Removing them leaves 32 hex chars, which
		// is the length getViewer checks for.
		return UUID.randomUUID().toString().replace("-", "");
	}
}

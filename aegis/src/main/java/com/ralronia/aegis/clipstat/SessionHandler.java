/*
 * Abstract base that holds one analytics session's viewer, otp, beat interval and optional beat
 * callback, and takes its start time at construction; subclasses do the sending and closing. The
 * two shorter constructors chain into the four-argument one with a null callback and a 15000 ms
 * interval, so every instance records sessionInitTime the same way. A session counts as prepared
 * only once a subclass assigns sessionId, because nothing here sets it.
 */
package com.ralronia.aegis.clipstat;

public abstract class SessionHandler {

	public static class SessionHandlerException extends Exception {
		public SessionHandlerException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
	}

	public interface BeatCallback {
		String getBeat();
	}

	/** viewer identifier */
	protected final String viewer;

	/** otp in use */
	protected final String otp;

	/** timestamp from system time millis, when the session is instantiated */
	protected final long sessionInitTime;

	/** beat interval in milliseconds */
	protected final int beatIntervalMs;

	/** listener for session beats */
	protected BeatCallback beatListener;

	/** (analytics) session id */
	protected String sessionId;

	SessionHandler(String viewer, String otp) throws SessionHandlerException {
		this(viewer, otp, null, 15000);
	}

	SessionHandler(String viewer, String otp, BeatCallback beatCallback) throws SessionHandlerException {
		this(viewer, otp, beatCallback, 15000);
	}

	SessionHandler(String viewer, String otp, BeatCallback beatCallback, int beatIntervalMs) throws SessionHandlerException {
		this.viewer = viewer;
		this.otp = otp;
		this.beatIntervalMs = beatIntervalMs;
		this.beatListener = beatCallback;
		// The start time is taken last, after the fields are set, and elapsedTime measures from
		// it.
		sessionInitTime = System.currentTimeMillis();
	}

	public boolean isPrepared() {
		return sessionId != null;
	}

	public void setBeatCallback(BeatCallback beatCallback) {
		this.beatListener = beatCallback;
	}

	public abstract void sendBeat(String beatData);

	public abstract void sendInfo(String key, String value);

	public abstract void sendEvent(String eventType, String time, String data);

	public abstract void close();

	public int elapsedTime() {
		// The millisecond difference is cast to int, so the value wraps negative once a session
		// passes 2147483647 ms, about 24.8 days.
		return (int) (System.currentTimeMillis() - sessionInitTime);
	}
}

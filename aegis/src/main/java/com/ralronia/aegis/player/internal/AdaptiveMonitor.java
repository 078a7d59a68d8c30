package com.ralronia.aegis.player.internal;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Monitors download speed and logs it to a data file once per interval.
 */
public class AdaptiveMonitor {

	/** number of readings to keep */
	private final int windowSize = 5;
	/**
	 * flushEntries divides by intervalMs / 1000. Any value below 1000 makes that 0, and the
	 * division throws ArithmeticException.
	 */
	private final int intervalMs = 1000;

	private boolean logging = false;

	private long startTime;
	private int bytesAccumulated = 0;
	private Queue<Integer> bitrateWindow;
	private ArrayList<int[]> samples;
	private SpeedHandler handler;
	/** bytes to kb formula used: 1byte = 8/1024 kb */
	private File dataFile;

	public static AdaptiveMonitor getMonitor(int initBitrate) {
		return new AdaptiveMonitor(initBitrate);
	}

	/**
	 * Pre-fills the window with windowSize copies of initBitrate so it starts full.
	 */
	private AdaptiveMonitor(final int initBitrate) {
		startTime = System.nanoTime();
		// assume starting data rate
		Collection<Integer> collection = new ArrayList<Integer>(windowSize);
		for (int i = 0; i < windowSize; i++) collection.add(initBitrate);
		bitrateWindow = new ArrayBlockingQueue<Integer>(windowSize, true, collection);

		samples = new ArrayList<int[]>();

		// processing is done on a separate thread
		HandlerThread handlerThread = new HandlerThread("speedData");
		// getLooper() returns null until the thread has started, so start() must come first.
		handlerThread.start();
		handler = new SpeedHandler(handlerThread.getLooper());

		// get a file to write data into
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath());
		// mkdirs() also returns false when the directory already exists; isDirectory() separates
		// that case from a real failure. A failure is only logged, and setDataFile still runs.
		if (!dir.mkdirs() && !dir.isDirectory()) {
			Log.e("AdaptiveMonitor", "speed log directory not available");
		}
		Log.v("AdaptiveMonitor", "storage dir = " + dir.getPath());
		setDataFile(dir.getPath());
	}

	public void setDataFile(String folder) {
		dataFile = new File(folder, "speedData");
		// Every monitor starts from an empty file, so data from an earlier run is lost.
		dataFile.delete(); // delete existing file (if any) and its data
		try {
			boolean created = dataFile.createNewFile();
			Log.i("AdaptiveMonitor", "speed log file" + (created ? "" : " NOT") + " created");
		} catch (IOException e) {
			Log.e("AdaptiveMonitor", "error creating speed log file: " + Log.getStackTraceString(e));
		}
	}

	public void startMonitor() {
		// The first flush happens one interval after this call. pollTask then re-posts itself
		// every interval.
		handler.postDelayed(pollTask, intervalMs);
	}

	/**
	 * Call once data download completes.
	 * @param bytesDownloaded number of bytes downloaded
	 */
	public synchronized void addEntry(int bytesDownloaded) {
		// Runs on the caller's thread while flushEntries runs on the helper thread; both lock this
		// object.
		bytesAccumulated += bytesDownloaded;
	}

	private int entryCount = 0;

	/**
	 * Records value in write-file.
	 * @param value bitrate value
	 */
	private void writeEntry(int value) {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(dataFile, true))) {
			// Opened in append mode and closed after each entry, so each line is flushed before
			// the next poll. Line format is "kb,entryNumber;", numbered from 1.
			long elapsedNs = System.nanoTime() - startTime;
			entryCount++;
			writer.write(String.valueOf(value) + "," + String.valueOf(entryCount) +  ";");
			writer.newLine();
			writer.close();
			Log.v("AdaptiveMonitor", "wrote to " + dataFile.getPath());
		} catch (IOException e) {
			Log.w("AdaptiveMonitor", "WRITING TO DATA FILE FAILED! " + Log.getStackTraceString(e));
		}
	}

	private Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			msg.what = 1;
			handler.sendMessage(msg);
			// Re-posts itself, so polling repeats every intervalMs on the helper thread.
			handler.postDelayed(pollTask, intervalMs);
		}
	};

	private synchronized void flushEntries() {
		// Intervals with no downloaded bytes write no line.
		if (bytesAccumulated == 0) {
			return;
		}
		// Bytes to kilobits per second. For example, 128000 bytes in a 1000 ms interval gives
		// 8*128000/1024 = 1000. 8*bytesAccumulated overflows int once the total exceeds 268435455
		// bytes.
		int entryKb = 8*bytesAccumulated / 1024 / (intervalMs / 1000);
		bytesAccumulated = 0;
		writeEntry(entryKb);
	}

	private final class SpeedHandler extends Handler {
		public SpeedHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.v("AdaptiveMonitor", "handling on helper thread");

			// Only what == 1 is acted on; any other message is ignored.
			switch (msg.what) {
				case 1:
					flushEntries();
					break;
			}
		}
	}


}

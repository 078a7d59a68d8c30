/*
 * In-memory DataCache that keeps fragment bytes in a synchronized HashMap keyed by a
 * "bitrate__index" string. Single-key operations rely on the map's own locking, while the methods
 * that iterate, or that read and then dereference, hold the map's monitor explicitly. Overwriting
 * an existing entry or clearing a missing one only logs an alert; neither throws.
 */
package com.ralronia.aegis.player.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PseudoCacheMap implements DataCache {

	private Map<String, byte[]> cacheMap;

	public PseudoCacheMap() {
		// A synchronizedMap wrapper requires the caller to hold the map itself while iterating,
		// which clearAll(int), sizeOf and report do.
		cacheMap = Collections.synchronizedMap(new HashMap<String, byte[]>());
	}

	private static String keyOf(int bitrate, int fragmentIndex) {
		// Bitrate 480 and fragment 7 give "480__7".
		return String.valueOf(bitrate) + "__" + String.valueOf(fragmentIndex);
	}

	@Override
	public void put(int bitrate, int fragmentIndex, byte[] buffer) {
		String key = keyOf(bitrate, fragmentIndex);
		// The new array replaces any previous one for the key; the old array is dropped.
		byte[] previous = cacheMap.put(key, buffer);
		if (previous != null) {
			VdoUtils.Loge("PseudoCacheMap", "ALERT! value was already present: " + key);
		}
	}

	@Override
	public byte[] get(int bitrate, int fragmentIndex) {
		return cacheMap.get(keyOf(bitrate, fragmentIndex));
	}

	@Override
	public boolean has(int bitrate, int fragmentIndex) {
		return cacheMap.containsKey(keyOf(bitrate, fragmentIndex));
	}

	@Override
	public void clear(int bitrate, int fragmentIndex) {
		String key = keyOf(bitrate, fragmentIndex);
		byte[] removed = cacheMap.remove(key);
		if (removed == null) {
			VdoUtils.Loge("PseudoCacheMap", "ALERT! value was already NULL: " + key);
		}
	}

	@Override
	public void clearAll(int bitrate) {
		int count = 0;
		synchronized (cacheMap) {
			Iterator<String> iterator = cacheMap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// match the full bitrate part of the key, not just a numeric prefix
				if (key.startsWith(String.valueOf(bitrate) + "__")) {
					// Removing through the iterator avoids the ConcurrentModificationException
					// that cacheMap.remove would raise in the middle of iteration.
					iterator.remove();
					count++;
				}
			}
		}
		if (count == 0) VdoUtils.Logd("PseudoCacheMap", "ALERT! No values removed for " + bitrate);
		else VdoUtils.Logd("PseudoCacheMap", count + " values removed for " + bitrate);
	}

	@Override
	public void clearAll() {
		try {
			cacheMap.clear();
		} catch (Exception e) {
			VdoUtils.Loge("PseudoCacheMap", "ALERT! Error clearing cacheMap");
		}
	}

	@Override
	public int sizeOf(int bitrate, int fragmentIndex) {
		int size = 0;
		synchronized (cacheMap) {
			String key = keyOf(bitrate, fragmentIndex);
			try {
				// For a missing key, get returns null and the length access throws, which is
				// turned into size 0.
				size = cacheMap.get(key).length;
			} catch (NullPointerException e) {
				size = 0;
			}
		}
		return size;
	}

	@Override
	public int sizeOf(int bitrate) {
		// TODO - could be replaced with better implementation
		return 0;
	}

	@Override
	public void report() {
		synchronized (cacheMap) {
			StringBuilder list = new StringBuilder();
			int numItems = 0;
			if (cacheMap == null || cacheMap.isEmpty()) list.append("NONE");
			else {
				Set<String> keySet = cacheMap.keySet();
				for (String eachKey : keySet) {
					list.append(eachKey).append(", ");
					numItems++;
				}
			}
			// numItems counts the keys listed; it stays 0 when the map is empty and "NONE" is
			// logged.
			VdoUtils.Logd("PseudoCacheMap", "cached " + numItems + " items: " + list.toString());
		}
	}
}

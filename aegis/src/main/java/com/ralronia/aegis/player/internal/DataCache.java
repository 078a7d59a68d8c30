package com.ralronia.aegis.player.internal;

/**
 * Entries are keyed by the pair (bitrate, fragIndex). clearAll(bitrate) drops every fragment of
 * that bitrate.
 */
public interface DataCache {

	void put(int bitrate, int fragIndex, byte[] data);
	byte[] get(int bitrate, int fragIndex);
	boolean has(int bitrate, int fragIndex);
	void clear(int bitrate, int fragIndex);
	void clearAll(int bitrate);
	void clearAll();

	int sizeOf(int bitrate, int fragIndex);	// returns byte data size
	int sizeOf(int bitrate);	// returns byte data size
	void report();

}

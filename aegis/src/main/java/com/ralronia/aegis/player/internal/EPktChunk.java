/*
 * Mutable holder pairing a byte chunk with an encryption flag, a left margin and a packet count.
 */
package com.ralronia.aegis.player.internal;

public class EPktChunk {

	public boolean enc;
	public int lMargin;
	public int numPkts;
	public byte[] chunk;

	public EPktChunk(boolean enc, int lmargin, int numPkts, byte[] chunk) {
		this.enc = enc;
		lMargin = lmargin;
		this.numPkts = numPkts;
		this.chunk = chunk;
	}

}

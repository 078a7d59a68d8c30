/*
 * Maps numeric error codes to fixed description strings, filled once in a static initializer and
 * read through getMessage. The codes come in groups: 1001 to 1004 for otp input, 12xx for player
 * setup, 2001 to 2030 for server policy and network results, and 32xx for meta data problems.
 */
package com.ralronia.aegis.player.internal;

import android.util.SparseArray;

/**
 * Error code descriptions.
 */
public final class ErrCodes {

	/**
	 * SparseArray keys on int without boxing; only the static block adds entries, and getMessage
	 * only reads them.
	 */
	private static final SparseArray<String> messages = new SparseArray<String>();
	static {
		messages.put(0, "SUCCESS");

		// otp errors
		messages.put(1001, "all is well, dry run");
		messages.put(1002, "otp parameter null");
		messages.put(1003, "otp parameter empty");
		messages.put(1004, "mixed parameter group, the input should be in only one of the above workflows");

		messages.put(1201, "internal error");
		messages.put(1211, "Player host not ready");
		messages.put(1212, "incomplete, null or invalid initialization parameters");
		messages.put(1260, "invalid local media source");

		// server policy check
		messages.put(2001, "All is well, dry run");
		messages.put(2002, "Required parameter missing otp, policy, signature");
		messages.put(2003, "required parameter empty otp, policy, signature");
		messages.put(2004, "bad policy");
		messages.put(2005, "policy parameter missing or empty, video, key, expiry");
		messages.put(2006, "key pair not found");
		messages.put(2007, "time has expired");
		messages.put(2008, "invalid signature");
		messages.put(2009, "access denied due to region");
		messages.put(2010, "access denied due to IP");
		messages.put(2011, "access denied, see custom message");

		messages.put(2020, "access denied, reason masked");

		messages.put(2030, "Network error, meta data not obtained");

		messages.put(3210, "Meta data bad format");
		messages.put(3211, "Sdk upgrade required");
		messages.put(3212, "Not prepared for mobile");
	}

	/**
	 * Returns null for any code not put above, because SparseArray.get yields null for a missing
	 * key; for example, getMessage(1500) gives null.
	 */
	public static String getMessage(int errCode) {
		return messages.get(errCode);
	}

}

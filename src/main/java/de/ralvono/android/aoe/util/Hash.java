package de.ralvono.android.aoe.util;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class Hash {
	
	/**
	 * Calculates the sha256 of a string.
	 * 
	 * @param s the string to calculate the sha256 hash
	 * @return the sha256 hash of the string.
	 */
	public static String sha256(String s) {
		// The string is hashed as UTF-8 bytes; the result is 64 lowercase hex characters.
		return new String(Hex.encodeHex(DigestUtils.sha256(s)));
	}
}

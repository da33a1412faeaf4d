/*
 * Stand-in for the outside server utility library, which can't be had here. Its dynamic-key
 * decryption of hidden configuration values is not rebuilt: every call refuses, so a caller falls
 * back as it does on any decryption failure.
 */
package com.beldatra.serverutil;

public class ServerUtility {

	public static String decrypt_dynamicKey(String cipher) {
		throw new UnsupportedOperationException("dynamic-key decryption is not available");
	}

	public static char[] decrypt_dynamicKey(char[] cipher) {
		throw new UnsupportedOperationException("dynamic-key decryption is not available");
	}
}

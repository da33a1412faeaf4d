/*
 * Stand-in for the outside SSL library's cipher callback (com.beldatra.external.sf.ssl), which can't
 * be had here: only the member the framework's ServerImpl implements.
 */
package com.beldatra.external.sf.ssl;

public interface ICipher {
	char[] decrypt(char[] cipherChars);
}

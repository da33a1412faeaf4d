/*
 * Adapts ServerUtility's dynamic-key decryption to the ICipher interface that SSLManager is given.
 */
package com.beldatra.base.framework;

import com.beldatra.external.sf.ssl.ICipher;
import com.beldatra.serverutil.ServerUtility;

public class ServerImpl implements ICipher {	

	public char[] decrypt(char[] cipherChars){
		return ServerUtility.decrypt_dynamicKey(cipherChars);
	} 
}

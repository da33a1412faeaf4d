/*
 * Stand-in for the outside SSL library's cipher-suite table (com.beldatra.external.sf.ssl), which
 * can't be had here: maps an encryption level to the suites this JVM supports.
 */
package com.beldatra.external.sf.ssl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

public class CipherMapping {

	private static final String[] HIGH = { "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
			"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_256_GCM_SHA384",
			"TLS_RSA_WITH_AES_128_GCM_SHA256" };
	private static final String[] MEDIUM = { "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
			"TLS_RSA_WITH_AES_128_CBC_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA" };
	private static final String[] DH = { "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
			"TLS_DHE_RSA_WITH_AES_128_GCM_SHA256" };

	/**
	 * "high" (the default) gives the strong suites only; any other level adds the medium ones.
	 */
	public static String[] getCipherList(String level, boolean loadDH) {
		List<String> wanted = new ArrayList<String>(Arrays.asList(HIGH));
		if (level != null && !"high".equalsIgnoreCase(level)) {
			wanted.addAll(Arrays.asList(MEDIUM));
		}
		if (loadDH) {
			wanted.addAll(Arrays.asList(DH));
		}
		try {
			wanted.retainAll(Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters()
					.getCipherSuites()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return wanted.toArray(new String[wanted.size()]);
	}
}

package com.beldatra.base.rpc.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Util {

	/**
	 * Copies until end of stream; neither stream is closed. A null input (a response without a
	 * body) copies nothing.
	 */
	static void copyStream(InputStream in, OutputStream out) throws IOException {
		if (in == null) {
			return;
		}
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) >= 0) {
			out.write(buf, 0, n);
		}
	}
}

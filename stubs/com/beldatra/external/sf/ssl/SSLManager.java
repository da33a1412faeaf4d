/*
 * Stand-in for the outside SSL library's manager (com.beldatra.external.sf.ssl), which can't be had
 * here. It reads a properties file (the imap.rpc.sslRoot path) naming a key store and a trust
 * store and builds the SSLContext from them:
 *   keyStore, keyStorePassword, trustStore, trustStorePassword (paths relative to the file),
 *   storeType (JKS), version (TLSv1.2), encryptLevel (high), authPeer, loadDH.
 * A password written as {...} is handed to the ICipher.
 */
package com.beldatra.external.sf.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLManager {

	public static class Option {
		private final Properties props;

		Option(Properties props) {
			this.props = props;
		}

		public String getEncryptLevel() {
			return props.getProperty("encryptLevel", "high");
		}

		public boolean isEnableAuthPeer() {
			return Boolean.parseBoolean(props.getProperty("authPeer"));
		}

		public boolean isLoadDH() {
			return Boolean.parseBoolean(props.getProperty("loadDH"));
		}

		public String getVersion() {
			return props.getProperty("version", "TLSv1.2");
		}
	}

	private final Option option;
	private final SSLContext context;

	private SSLManager(File config, ICipher cipher) throws Exception {
		Properties props = new Properties();
		InputStream in = new FileInputStream(config);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		option = new Option(props);
		File dir = config.getAbsoluteFile().getParentFile();
		String type = props.getProperty("storeType", "JKS");

		char[] keyPassword = password(props.getProperty("keyStorePassword"), cipher);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(new File(dir, props.getProperty("keyStore")), type, keyPassword), keyPassword);

		String trust = props.getProperty("trustStore", props.getProperty("keyStore"));
		char[] trustPassword = password(props.getProperty("trustStorePassword",
				props.getProperty("keyStorePassword")), cipher);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(load(new File(dir, trust), type, trustPassword));

		context = SSLContext.getInstance(option.getVersion());
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
	}

	private static char[] password(String value, ICipher cipher) {
		if (value == null) {
			return new char[0];
		}
		if (value.startsWith("{") && value.endsWith("}")) {
			return cipher.decrypt(value.substring(1, value.length() - 1).toCharArray());
		}
		return value.toCharArray();
	}

	private static KeyStore load(File file, String type, char[] password) throws Exception {
		KeyStore store = KeyStore.getInstance(type);
		InputStream in = new FileInputStream(file);
		try {
			store.load(in, password);
		} finally {
			in.close();
		}
		return store;
	}

	/**
	 * mode is the caller's role; this stand-in builds the same context for every mode.
	 */
	public static SSLManager init(String sslConfigPath, int mode, ICipher cipher) throws Exception {
		return new SSLManager(new File(sslConfigPath), cipher);
	}

	public Option getOption() {
		return option;
	}

	public SSLContext getSSLContext() {
		return context;
	}
}

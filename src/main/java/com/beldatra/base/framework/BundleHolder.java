/*
 * Tracks one started bundle by its ID and the newest modification time found under its location
 * directory, so the auto-update timer can detect changed bundles.
 */
package com.beldatra.base.framework;

import java.io.File;

import org.osgi.framework.Bundle;

class BundleHolder {

	BundleHolder(Bundle bundle) throws Exception {
		this.bundleId = bundle.getBundleId();
		this.bundleName = bundle.getSymbolicName();
		// Takes the text after file:, so initial@reference:file:/srv/b/x/ gives /srv/b/x/.
		this.dir = new File(bundle.getLocation().substring(bundle.getLocation().indexOf("file:") + 5)); 
		if (dir!=null && "true".equals(System.getProperty("imap.framework.autoupdate"))) {
			lastModified = getLastModified(dir);
		}
	}

	/**
	 * Advances lastModified when a newer time is found, so each change is reported once.
	 */
	boolean checkModified() {
		long ts = getLastModified(dir);
		if (ts > lastModified){
			lastModified = ts;
			return true;
		}
		return false;
	}

	static long getLastModified(File root) {
		long lastModified = root.lastModified();
		if (root.isDirectory()) {
			File[] files = root.listFiles();
			for (File file : (files == null) ? new File[0] : files) {
				long ts = getLastModified(file);
				if (ts > lastModified) {
					lastModified = ts;
				}
			}
		}
		return lastModified;
	}

	public long bundleId;
	public String bundleName;
	public long lastModified;
	public File dir;
	
}

package com.beldatra.base.launcher;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * The write lock of one instance (var/&lt;instance&gt;/.lock under the home), held while the
 * instance runs, so the same instance starts only once.
 */
public class BaseUtil {

	private static final BaseUtil instance = new BaseUtil();

	private RandomAccessFile lockFile;
	private FileLock lock;
	private File file;

	public static BaseUtil getInstance() {
		return instance;
	}

	/**
	 * false when another process holds the lock of this instance.
	 */
	public synchronized boolean getWriteLock(String home, String instanceName) throws Exception {
		file = new File(home, "var/" + instanceName + "/.lock");
		file.getParentFile().mkdirs();
		lockFile = new RandomAccessFile(file, "rw");
		lock = lockFile.getChannel().tryLock();
		if (lock == null) {
			lockFile.close();
			lockFile = null;
		}
		return lock != null;
	}

	public synchronized void removeWriteLock() {
		try {
			if (lock != null) {
				lock.release();
				lockFile.close();
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		lock = null;
		lockFile = null;
	}
}

/*
 * Reads refused IP addresses, one per line, from invalidip.txt in the framework config directory.
 * It empties the accept thread pool's queue whenever the set of addresses changes to a new
 * non-empty set. Errors are logged, and the lines read so far are returned, possibly an empty
 * list.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.framework.FileUtil;
import com.beldatra.base.framework.Framework;
import com.beldatra.base.rpc.nio.ThreadPoolManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RpcAcceptProtectHelper implements IRpcAcceptProtectHelper {

	private static Log log = LogFactory.getLog(RpcAcceptProtectHelper.class);

	public String fileName = Framework.getConfigDir().getAbsolutePath() + "/invalidip.txt";

	private Set<String> setOld = new HashSet<String>();

	void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public List<String> getInvalidIPAddressList() {
		List<String> tempLines = new Vector<String>();

		try {
			// A missing or unreadable file gives an empty list.
			if (FileUtil.checkReadFile(fileName)) {
				tempLines = FileUtil.readLines(fileName);
			}

			if (isNeedClearAcceptThreadPool(tempLines)) {
				ThreadPoolManager.getInstance().getAcceptThreadPool().getQueue().clear();
			}
		}
		catch (Exception e) {
			log.error("", e);
		}

		return tempLines;
	}

	/**
	 * Compares as sets, so order and duplicates are ignored: [a, b, a] after a previous [b, a]
	 * gives no clear. An empty new list never triggers a clear but still becomes the baseline, so
	 * a later return to the earlier non-empty list does trigger one.
	 */
	boolean isNeedClearAcceptThreadPool(List<String> lines) {
		boolean isNeedClearAcceptThreadPool = false;
		try {

			Set<String> setNew = new HashSet<String>();
			if (lines != null) {
				setNew.addAll(lines);
			}
			if (!setNew.isEmpty()) {
				if (!setNew.equals(this.setOld)) {
					isNeedClearAcceptThreadPool = true;
				}
			}

			this.setOld = setNew;
		}
		catch (Exception e) {
			log.error("", e);
		}
		return isNeedClearAcceptThreadPool;
	}
}

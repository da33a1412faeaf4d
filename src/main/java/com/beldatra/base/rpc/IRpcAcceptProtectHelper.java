/*
 * Supplies the IP address strings that are to be treated as invalid.
 */
package com.beldatra.base.rpc;

import java.util.List;

/**
 * IRpcAcceptProtect
 *
 */
public interface IRpcAcceptProtectHelper {
	List<String> getInvalidIPAddressList();
}

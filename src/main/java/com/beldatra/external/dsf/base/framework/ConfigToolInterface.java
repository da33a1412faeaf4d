/*
 * Hands out the shared ConfigTool instance, typed as the IConfigTool interface.
 */
package com.beldatra.external.dsf.base.framework;

import com.beldatra.base.sysconfigure.ConfigTool;

/**
 * 封装ConfigTool的访问方法，以作为对外接口。
 *
 */
public class ConfigToolInterface {

	public static IConfigTool getInterface(){
		return ConfigTool.getConfigTool();
	}
}

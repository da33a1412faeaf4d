/*
 * Lookup contract for the master address and for database server address, port and credentials, by
 * service or database name.
 */
package com.beldatra.external.dsf.base.framework;

public interface IConfigTool{
	
	String getMasterIp();
	
	String getDBServerIPByServiceName(String dbServiceMacroName);
	
	String getDBServerPortByServiceName(String dbServiceMacroName);
	
	String getDBUserByDBName(String sDBName);
	
	String getDBPasswordByDBName(String sDBName);
	

}

/*
 * Builds default values from system properties. The locale comes from imap.language and also
 * becomes the JVM default. The SSL context comes from SSLManager, whose options are copied back
 * into imap.ssl.* properties. Values wrapped in braces can be decrypted. Failures are logged and
 * answered with a fallback value instead of being thrown.
 */
package com.beldatra.base.framework;

import com.beldatra.external.sf.ssl.SSLManager;
import com.beldatra.serverutil.ServerUtility;

import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResUtil {
	
    private static Log log=LogFactory.getLog(ResUtil.class);		
	private static String key="iMAP";	
	
	static Locale getDefaultLocale(){
		Locale currentLocale= null;
		try {
			String installLang = System.getProperty("imap.language");
			installLang = installLang == null ? "en_US" : installLang;		 
			// The value must have the form language_country; for example, zh_cn becomes zh_CN. A
			// value without an underscore makes the second index throw, and the catch then falls
			// back to en_US.
			String[] installLangs = installLang.split("_");
			String tempLanguage = installLangs[0];
			String tempCountry = installLangs[1];
			currentLocale = new Locale("en","US");//default en
			 
		    if (tempLanguage != null && tempCountry != null) {
		       currentLocale =  new Locale(tempLanguage.toLowerCase(), tempCountry.toUpperCase());
		    }		
		}catch (Exception e){			
			log.error("getLocale error!",e);
			currentLocale = new Locale("en","US");
		}
		Locale.setDefault(currentLocale);
		return currentLocale;
	}

	public static SSLContext getDefaultSSLContext(){
		String sslConfigFilePath = System.getProperty("imap.rpc.sslRoot");
		log.info("sslConfigFilePath:" + sslConfigFilePath);
		
		SSLContext sslContext = null;
		try{			
			SSLManager manager = SSLManager.init(sslConfigFilePath,1,new ServerImpl());			
			//set encrypt level if config ssl.			
		    System.setProperty("imap.ssl.encryptLevel", manager.getOption().getEncryptLevel());
		    System.setProperty("imap.ssl.authPeer", String.valueOf(manager.getOption().isEnableAuthPeer()));
		    System.setProperty("imap.ssl.loadDH", String.valueOf(manager.getOption().isLoadDH()));
		    System.setProperty("imap.ssl.version", manager.getOption().getVersion());			
			sslContext = manager.getSSLContext();
		}catch(Exception e){
			log.error("", e);
		}	
		// Null when SSLManager initialisation or reading its options fails.
		return sslContext;
	}
	
	public static String decrypt(String cipher){
		return decrypt(cipher, key);
	}
	
	public static String decrypt(String cipher, String key){
        //if the string contain "{}",use 'ServerUtility.decrypt_dynamicKey' to decrypt.
    	try{
    		if(null==cipher || "".equals(cipher)){
    			return "";
    		}    
        	// Only brace-wrapped text is decrypted, and only when the given key equals the class
        	// key; with any other key the text is returned unchanged. For "{x}", the inner "x" is
        	// passed to decrypt_dynamicKey.
        	if(cipher.charAt(0)!='{' || cipher.charAt(cipher.length()-1)!='}' || !key.equals(ResUtil.key)){
        		return cipher;
        	}        	
        	String inner = cipher.substring(1,cipher.length()-1);
        	try{
        	  return ServerUtility.decrypt_dynamicKey(inner);
        	}catch(Exception e){
        	  // After a first failure the call is tried once more. A second failure reaches the
        	  // outer catch, and the original text is returned.
        	  return ServerUtility.decrypt_dynamicKey(inner);
        	}
    	}catch(Exception e){
    		log.warn("", e);
    	}	
        return cipher;
	}
}

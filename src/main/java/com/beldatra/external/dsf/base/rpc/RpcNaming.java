/*
 * RpcNaming is the client of a remote naming service that maps service names to locations. Static
 * state holds the naming service URL, the container URL derived from it, an optional SSLContext
 * and a local-naming flag, and each operation sends an RpcRequest to that URL naming a method such
 * as set, get, find or remove. lookup and find check RpcNamingCache before asking the service and
 * store the answers there, and every change of naming URL clears that cache. setNamingService
 * first asks the given URL for connection info and throws RpcErrorMetMax with alternative
 * addresses when the service reports it is full. createRequest goes through an instance that
 * setInstance can swap.
 */
package com.beldatra.external.dsf.base.rpc;

import com.beldatra.base.rpc.InternalErrorUtil;
import com.beldatra.base.rpc.RpcNamingCache;
import com.beldatra.base.rpc.RpcRegister;

import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RpcNaming
{
    private static final String METHOD_CLEAR = "clear";
    private static final String VALUE_SEPARATOR = "=";
    private static Log log = LogFactory.getLog(RpcNaming.class);
    public static final String NONE = "";
    public static final String METHOD_REMOVE = "remove";
    public static final String METHOD_REMOVEDEFAULT = "removeDefault";
    public static final String TABLE_NAME = "list";
    public static final String METHOD_FIND = "find";
    public static final String METHOD_GET = "get";
    public static final String METHOD_SET = "set";
    public static final String METHOD_SETDEFAULT = "setDefault";
    public static final String METHOD_iSACTIVE = "isActive";
    public static final String METHOD_CONNECTION_INFO = "getConnectionInfor";
    public static final String PARA_PROTOCOL = "protocol";
    public static final String PARA_CLIENT = "client";
    public static final String PARA_NAME = "name";
    public static final String PARA_VALUE = "value";
    public static final String PARA_IGNORE = "ignore";
    
    public static final String PROPERTY_NS_LOCATION = "imap.rpc.ns";
    
    /**
     * The swappable instance falls back to this one, and setInstance(null) restores it.
     */
    private final static RpcNaming DEFAULT_INSTANCE = new RpcNaming();
    private static RpcNaming instance = DEFAULT_INSTANCE;
    private static String namingServiceURL = null;
    private static String nsContainerURL = null;
    
    /**
     * True when the naming URL is exactly /naming; service locations are then registered as bare
     * paths without the local URL.
     */
    private static boolean useLocalNaming = false;
    
    private static SSLContext sslContext = null;
    /**
     * Reads the imap.rpc.ns system property at class load; getNamingServiceURL reads it again
     * later if it was unset then.
     */
    static
    {
        setNamingServiceURL(System.getProperty(PROPERTY_NS_LOCATION));
    }    

    private String localURL = "";

    protected RpcNaming()
    {
    }

    public static void setInstance(RpcNaming mock)
    {
        if (mock == null)
            instance = DEFAULT_INSTANCE;
        else
            instance = mock;
    }

    public static RpcNaming instance()
    {
        return instance;
    }

    public void setLocalURL(String url)
    {
    	localURL = url;
    }

    /**
     * The location is localURL, a slash and the path RpcRegister gives for the service class, so
     * localURL L and path p give L/p; under local naming only /p.
     */
    String getServiceLocation(Object service)
    {
    	if(useLocalNaming)
    		return '/'+RpcRegister.getRpcServicePath(service.getClass());
    	return localURL + '/'+ RpcRegister.getRpcServicePath(service.getClass());
    }

    public String getLocalURL()
    {
        return localURL;
    }

    public void register(String name, Object service) throws Exception
    {
        RpcRequest req = RpcRequest.create(getNamingServiceURL(),METHOD_SET,sslContext);
        req.addArgument(PARA_NAME,name);
        req.addArgument(PARA_VALUE,getServiceLocation(service));
        req.invoke();
    }

    public void registerDefault(String name, Object service) throws Exception
    {
        RpcRequest req = RpcRequest.create(getNamingServiceURL(),METHOD_SETDEFAULT,sslContext);
        req.addArgument(PARA_NAME,name);
        req.addArgument(PARA_VALUE,getServiceLocation(service));
        req.invoke();
    }

    /**
     * Registers under the Rpc annotation's name with slashes turned into dots, or under the
     * class's simple name when the annotation is absent or its name is empty.
     */
    public void register(Object service) throws Exception
    {
        RpcRequest req = RpcRequest.create(getNamingServiceURL(),METHOD_SET,sslContext);
        req.addArgument(PARA_NAME, getRpcServiceName(service.getClass()));
        req.addArgument(PARA_VALUE,getServiceLocation(service));
        req.invoke();
    }

    /**
     * Retries the system property whenever no URL is set, for example after close.
     */
    public static String getNamingServiceURL()
    {
        if (namingServiceURL == null){
            setNamingServiceURL(System.getProperty(PROPERTY_NS_LOCATION));
        }
        
        return namingServiceURL;
    }
	
    public static String getCurrentIp() {
		String currentIp = null;
		if (namingServiceURL != null) {
			String ipport = namingServiceURL.split("/")[2];
			if (ipport != null) {
				currentIp = ipport.split(":")[0];
			}
		}
		return currentIp;
	}
	
	public static String getCurrentPort() {
		String currentPort = null;
		if (namingServiceURL != null) {
			String ipport = namingServiceURL.split("/")[2];
			if (ipport != null) {
				currentPort = ipport.split(":")[1];
			}
		}
		return currentPort;
	}
    
    public static String getURL()
    {
        return nsContainerURL;
    }
    
    /**
     * Clears any SSL context before probing, so the context is gone even if tryConnet2DS throws;
     * only a probe that returns installs the URL.
     */
    public static void setNamingService(String url) throws Exception
    {
    	setSSLContext(null);
    	String freeURL = tryConnet2DS(url);
    	setNamingServiceURL(freeURL);
    }
    
    public static void setNamingService(String url, SSLContext sslContext) throws Exception
    {
    	// Only tcps or https URLs take an SSL context; anything else, null included, is rejected
    	// before any state changes.
    	if(url!=null && (url.startsWith("tcps") || url.startsWith("https")))
    	{
    		setSSLContext(sslContext);
        	String freeURL = tryConnet2DS(url);
        	setNamingServiceURL(freeURL);
    	}
    	else
    	{
    		throw new Exception("URL error, prefix must be tcps or https ");
    	}
    }
    
	private static void setSSLContext(SSLContext context)
	{
		sslContext = context;
	}
	
	/**
	 * Opens and closes a plain TCP socket to the URI's host and port; any connect failure is
	 * logged and reported as false.
	 */
	private static boolean isURLConnected(URI uri)
	{
		Socket socket = null;
		boolean isURLConnected = false;
    	try 
    	{
			socket = new Socket(uri.getHost(), uri.getPort());
			if(socket.isConnected()) 			
				isURLConnected = true;	
			socket.close();			
		} catch (Exception e) 
		{
			log.error(e);
			isURLConnected = false;
		}finally{
			if(socket!=null){
				try {
					socket.close();
				} catch (Exception e) {
					log.error(e);
				}  
			}
		}		
    	log.warn("isURLConnected="+uri+" "+isURLConnected);
		return isURLConnected;
	}
	
	/**
	 * Returns the first comma-separated entry that differs from the given host and port and
	 * accepts a TCP connection, or null if none does.
	 */
	private static String getFreeURI(String freedsMessage, URI uri) throws URISyntaxException
	{
		String[] freeURIs = freedsMessage.split(",");
		for(String uristr : freeURIs)
		{
			URI freeURI = new URI(uristr);
			log.warn("getAvailableDS:"+uristr);
			if((freeURI.getHost().equals(uri.getHost()) && freeURI.getPort() == uri.getPort()) || !isURLConnected(freeURI))
			{
				continue;
			}
			
			return uristr;
		}
		return null;
	}
    
    /**
     * Asks the URL for its connection info. When the service reports isMetMax, each availableDS
     * entry is extended with a NAT-adjusted address by appendNATuri, and the resulting URIs are
     * thrown in an RpcErrorMetMax so the caller can try them. Socket-interrupt, timeout and
     * met-max RpcErrors propagate; other errors are only logged, and the given URL is returned
     * unchanged.
     */
    private static String tryConnet2DS(String url) throws Exception
    {    	    	
    	log.info("getAvailableDS");
    	boolean metMax = false;
    	URI uri = new URI(url);   
    	NATUtility.masterIp = uri.getHost();
    	try 
    	{
      		RpcRequest connectionInfoReq = RpcRequest.create(url,METHOD_CONNECTION_INFO,sslContext);
      		RpcResponse connectionInfoRsp = connectionInfoReq.invoke();
      		// A nonzero internal error code is printed, but the response is still read.
      		if (connectionInfoRsp.getInternalErrorCode() != 0)
      			InternalErrorUtil.printInternalError("DSF", connectionInfoRsp);
    		RpcMessage connectionInfoMSG = connectionInfoRsp.getMessage();
    		boolean isMetMax = connectionInfoMSG.getBoolean("isMetMax");
    		
    		String[] availableDS = connectionInfoMSG.getStringArray("availableDS");
    		if(isMetMax)
    		{
    			metMax = true;
    			ArrayList<URI> result = new ArrayList<URI>();
            	for(int i=0; i<availableDS.length; i++)
            	{
            		// Empty entries are skipped, and an entry whose NAT adjustment throws is
            		// logged and dropped.
            		if(availableDS[i] == null || availableDS[i].length() == 0){
            			continue;
            		}
            		String testUris = null;
            		try{
            			testUris  = appendNATuri(availableDS[i],uri);
            		} catch (Exception e) {
            			log.error("Get URL met exception for " + availableDS[i]);
            		}
            		
            		if(testUris != null && testUris.length() > 0){
            			result.add(new URI(testUris));
            		}
             	}	       
            	throw new RpcErrorMetMax("DS conncetion met the max value", result);
    		}
  		} catch(RpcError e) 		
  		{
  			if(e.getErrorCode() == RpcErrorCode.RPC_SOCKET_INTERRUPT ||
  					e.getErrorCode() == RpcErrorCode.RPC_TIME_OUT ||
  					e.getErrorCode() == RpcErrorCode.RPC_MET_MAX)
  			{
  				throw e;
  			}
  			else
  			{    			
  				InternalErrorUtil.printInternalError("DSF", e);
  			}
  		} catch(Exception e){
  			log.error("Get ds connection information", e);
  		}finally
    	{  		
    		// After a met-max answer the socket to this container is closed; the container URL is
    		// the URL with a trailing /naming, seven characters, cut off.
    		if(metMax && RpcRequest.getSocketClient() != null)
    		{
    			String containerURL = url;
    			if (url.endsWith("/naming"))
    			{
    				containerURL = url.substring(0,url.length() - 7);
    			} 
    			RpcRequest.getSocketClient().close(containerURL);    			
    		}
    	}
    	log.warn("Available DS obtained finally:-"+url);
    	return url;
    }

   

	/**
	 * Walks the comma-separated addresses and takes the first IP that NATUtility finds in its
	 * ip-usage config. Failing that, it takes NATUtility.getValidIp's IP, but only when that IP is
	 * not already in the list. A null result returns the list unchanged. Otherwise a URI with the
	 * naming URL's scheme and path, the found IP and the last examined entry's port is appended
	 * after a comma.
	 */
	private static String appendNATuri(String uriString,URI uri) throws URISyntaxException
    {
    	String validIp="";
    	String uriStrings[]=null;
    	int port=uri.getPort();
    	uriStrings=uriString.split(","); 
    	for(String uristr:uriStrings){
    		URI availableURI = new URI(uristr);
    		validIp=NATUtility.getValidIpUsageCfg(availableURI.getHost(),uri);
    		port=availableURI.getPort();
    		if(null!=validIp && validIp!="")
    		{
    			log.warn("dsip obtained using ipusage := "+validIp);
    			break;
    		}else{
    			validIp=NATUtility.getValidIp(availableURI.getHost());
    			if(null!=validIp && uriString.contains(validIp))
    				validIp=null;
    			if(null!=validIp && validIp!=""){
    				log.warn("dsip obtained using xor:"+validIp);
    				break;
    			}    			
    		}
    	}		
    		
    	if(null==validIp)
    		return uriString;
    	URI appendUri = new URI(uri.getScheme(), null, validIp, port, uri.getPath(), null, null);
		uriString = uriString.trim().endsWith(",")? uriString+appendUri.toString() : uriString+","+appendUri.toString();
        return uriString;
    }
    
    /**
     * Closes the socket to the previous naming URL before switching and sets the local-naming
     * flag. The container URL is derived by dropping the last seven characters, the length of
     * /naming. The cache is cleared so that no entry from the old service survives.
     */
    private static void setNamingServiceURL(String url)
    {
        if (namingServiceURL != null)
            RpcRequest.getSocketClient().close(namingServiceURL);

        namingServiceURL = url;
        useLocalNaming = "/naming".equals(url); 
        if(url!=null && !useLocalNaming)
        	nsContainerURL = url.substring(0,url.length()-7);
        else
        	nsContainerURL = null;
        RpcNamingCache.instance.clearCache(null);
    }

    public void unregister(String name) throws Exception
    {
        RpcRequest req = RpcRequest.create(getNamingServiceURL(),METHOD_REMOVE,sslContext);
        req.addArgument(PARA_NAME,name);
        req.invoke();
    }

    public void unregister(Object service) throws Exception
    {
        RpcRequest req = RpcRequest.create(getNamingServiceURL(),METHOD_REMOVE,sslContext);
        req.addArgument(PARA_NAME,getRpcServiceName(service.getClass()));
        req.invoke();
    }

    public void unregisterDefault(String name, Object service) throws Exception
    {
        RpcRequest req = RpcRequest.create(getNamingServiceURL(),
                METHOD_REMOVEDEFAULT,sslContext);
        req.addArgument(PARA_NAME,name);
        req.invoke();
    }

    /**
     * A cache hit skips the request, and a cached NONE marks a name known to be unbound, which
     * gives null.
     */
    public String lookup(String name) throws Exception
    {

        String value = RpcNamingCache.instance.get(name);
        if (value != null)
        {
                if (value.equals(NONE))
                    return null;
                else
                    return value;
        }

        RpcRequest req = RpcRequest.create(getNamingServiceURL(),METHOD_GET,sslContext);
        req.addArgument(PARA_CLIENT,instance().getLocalURL());
        req.addArgument(PARA_NAME,name);

        RpcResponse rsp = req.invoke();
        // A location starting with a slash is made absolute against the container URL. The answer,
        // NONE included, is cached unless the service sets ignore, so later lookups skip the
        // service.
        value = getRemoteLocation(rsp.getMessage().getString(PARA_VALUE));

        if (!rsp.getMessage().getBoolean(PARA_IGNORE))
            RpcNamingCache.instance.put(name, value);

        return value.equals(NONE) ? null : value;
    }

	/**
	 * Without a container URL, as under local naming, the location is returned as is.
	 */
	private static String getRemoteLocation(String location) 
	{
		if(location.startsWith("/")  && nsContainerURL!=null)
			return nsContainerURL+location;
		return location;
	}

    /**
     * The result is cached as one string joined by = and split back on a hit. Each location is
     * resolved as in lookup, and the answer is cached whether or not the service sets ignore.
     */
    public String[] find(String pattern) throws Exception
    {
        String values = RpcNamingCache.instance.get(pattern);
        if (values != null)
            return values.equals(NONE) ? new String[0] : values.split(VALUE_SEPARATOR);

        RpcRequest req = RpcRequest.create(getNamingServiceURL(),METHOD_FIND,sslContext);
        req.addArgument(PARA_CLIENT,instance().getLocalURL());
        req.addArgument(PARA_NAME,pattern);

        RpcResponse rsp = req.invoke();

        int n = 0;
        StringBuilder sb = new StringBuilder();
        DataTable table = rsp.getMessage().getTable(TABLE_NAME);
        String[] result = new String[table.size()];
        String location = null;
        for (DataRecord record : table)
        {
            if (n > 0)
                sb.append(VALUE_SEPARATOR);
            location = getRemoteLocation(record.get(PARA_VALUE));
            sb.append(location);
            result[n++] = location;
        }

        RpcNamingCache.instance.put(pattern, sb.toString());
        return result;
    }

    void clear() throws Exception
    {
        RpcRequest.create(getNamingServiceURL(), METHOD_CLEAR,sslContext).invoke();
    }

    /**
     * Clears the cache and closes the container socket but keeps the SSL context and instance; the
     * next getNamingServiceURL rereads the system property.
     */
    public static void close()
    {
        RpcNamingCache.instance.clearCache(null);

        if (RpcRequest.getSocketClient() != null)
            RpcRequest.getSocketClient().close(nsContainerURL);

        namingServiceURL = null;
        nsContainerURL = null;
    }

    /**
     * Splits at the last dot, so a.b.m looks up service a.b and calls method m; a name without a
     * dot, or a service with no location, gives RpcErrorNameNotFound.
     */
    public RpcRequest createRequestByName(String name) throws Exception
    {
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex != -1)
        {
            String serviceName = name.substring(0, dotIndex);
            String methodName = name.substring(dotIndex + 1);
            String serviceLocation = lookup(serviceName);
            if (serviceLocation != null && serviceLocation.length() > 0)
                return RpcRequest.create(serviceLocation, methodName,sslContext);
        }

        throw new RpcErrorNameNotFound(name);
    }

    /**
     * Goes through the swappable instance, so a substitute set by setInstance handles the call.
     */
    public static RpcRequest createRequest(String name) throws Exception
    {
        return instance().createRequestByName(name);
    }

    private static String getRpcServiceName(Class<?> cls)
    {
    	Rpc ann = cls.getAnnotation(Rpc.class);
    	if(ann!=null && ann.name().length()>0)
    		return ann.name().replace('/','.');
    	return cls.getSimpleName();
    }
    
    public static SSLContext getSSLContext()
    {
    	return sslContext;
    }
    
}

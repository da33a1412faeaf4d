/*
 * Keeps the table that maps incoming RPC paths to the annotated methods that serve them. Services
 * are added by class or instance: each public @Rpc method is stored under a key built from its
 * service path, method name and sorted argument names. Methods of objects returned by an optional
 * getDelegates() are stored under the owning service's path, and a start() method, if present, is
 * called afterwards; removal reverses this and calls stop(). Default services are stored by path
 * prefix and answer paths with no exact entry. The static add and remove helpers go through a
 * replaceable singleton.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.Rpc;
import com.beldatra.external.dsf.base.rpc.RpcNaming;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RpcRegister {

	private static final String GET_DELEGATES_METHOD_NAME = "getDelegates";
	private static final String STOP_METHOD_NAME = "stop";
	private static final String START_METHOD_NAME = "start";
	private static final RpcRegister DEFAULT_INSTANCE = new RpcRegister();
	/**
	 * Replaceable through setInstance; passing null restores the built-in instance.
	 */
	private static  RpcRegister instance = DEFAULT_INSTANCE;
	
	public static  void setInstance(RpcRegister mock){
		if(mock != null){
			instance = mock;
		}else{
			instance = DEFAULT_INSTANCE;
		}
	}
	
	
	public static RpcRegister instance() {
		return instance;
	}
	
	private static Log log = LogFactory.getLog(RpcRegister.class);
	/**
	 * The exact-call table is keyed by path plus argument names, while defaultRegisterMap is keyed
	 * by path prefix only.
	 */
	private Map<String, RpcRegisterItem> registerMap = Collections.synchronizedMap(new HashMap<String, RpcRegisterItem>());
	private Map<String, RpcRegisterItem> defaultRegisterMap = Collections.synchronizedMap(new HashMap<String, RpcRegisterItem>());
	/**
	 * Holds one instance per service class; removal looks the instance up here, so removing a
	 * class that was never added does nothing.
	 */
	private Map<Class, Object> serviceInstanceMap = Collections.synchronizedMap(new HashMap());
	protected RpcRegister(){
	}
	
	
	public static void add(Class cls) throws Exception {
		instance().addRpc(cls);
	}
	public static void addDefaultService(String defaultPath,Class cls) throws Exception {
		instance().addDefaultRpc(defaultPath,cls);
	}
	
	public static void remove(Class cls) throws Exception {
		instance().removeRpc(cls);
	}
	public static void removeDefault(String defaultPath,Class cls) throws Exception {
		instance().removeDefaultRpc(defaultPath,cls);
	}


	public static void add(Object service) throws Exception {
		instance().addRpc(service);
	}	
	public static void addDefaultRpc(String defaultPath,Object service) throws Exception{
		instance().addDefaultRpcObject(defaultPath, service);
	}
	
	public static void remove(Object service) throws Exception {
		instance().removeRpc(service);
	}

	
	public static String getRpcServicePath(Class<?> cls) {
		Rpc ann = cls.getAnnotation(Rpc.class);
		if (ann == null || ann.name().length() <= 0) {
			return cls.getSimpleName();
		} else {
			return ann.name().replace('.', '/');
		}
	}

	static String getRpcMethodPath(Object service, String method) {
		return getRpcServicePath(service.getClass()) + '/' + method;
	}
	
	protected static String getMethodRpcName(Method method) {
		Rpc ann = method.getAnnotation(Rpc.class);
		if (ann == null) {
			return "";
		}
		if (ann.name().length() > 0) {
			return ann.name();
		}
		return method.getName();
	}
	
	static String getPath(Class<?> cls, Method method) {
		return  '/' + getRpcServicePath(cls) + '/' + getMethodRpcName(method);
	}
	
	/**
	 * Arguments go into a TreeSet, so the key does not depend on the order they are declared in;
	 * getItem builds its lookup key the same way.
	 */
	protected String getKey(Class cls, Method method) {
		String path = getPath (cls, method);
		Set<String> argNames = new TreeSet<String>();
		Rpc ann = method.getAnnotation(Rpc.class);
		if (ann != null && ann.args().length > 0) {
			for (String arg : ann.args()) {
				argNames.add(arg);
			}
		}
		return getKey(path, argNames);
	}
	
	/**
	 * Same as getKey(Class, Method), but the path comes from the owning service's class, so a
	 * delegate's methods appear under the service's path.
	 */
	protected String getDelegateKey(Object service, Method method) {
		String path = '/' + getRpcServicePath(service.getClass())
				+ '/' + getMethodRpcName(method);
		Set<String> argNames = new TreeSet<String>();
		Rpc ann = method.getAnnotation(Rpc.class);
		if (ann != null && ann.args().length > 0) {
			for (String arg : ann.args()) {
				argNames.add(arg);
			}
		}
		return getKey(path, argNames);		
	}
	
	/**
	 * Example: path "/naming/initClientProperties" with arguments {clientID} gives
	 * "/naming/initClientProperties?clientID,"; null or empty names give the bare path.
	 */
	String getKey(String path, Set<String> argNames) {
		StringBuilder sb = new StringBuilder(path);
		if(argNames != null && argNames.size() > 0) {
			sb.append("?");
			for(String argName : argNames) {
				sb.append(argName).append(",");
			}
		}
		return sb.toString();
	}

	public void addRpc(Class cls) throws Exception {
		Object service = cls.newInstance();
		addRpc(service);
	}
	protected void addDefaultRpc(String defaultPath,Class cls) throws Exception {
		Object service =cls.newInstance();
		// The class is instantiated before the check, so its constructor runs even when it is
		// rejected; accepted instances go through the static addDefaultRpc, that is, through
		// instance().
		if(service instanceof DefaultService){
			addDefaultRpc(defaultPath, service);
			return;
		}
		
		throw new IllegalArgumentException("input arg must implement DefaultService interface");
	}
	

	protected void addDelegate(Object service, Object delegate) throws Exception {
		String key;
		Class cls = delegate.getClass();
		Method method;
		Method[] methods = cls.getMethods();
		Rpc ann = null;
		for (int i = 0; i < methods.length; i++) {
			method = methods[i];
			ann = method.getAnnotation(Rpc.class);
			if (ann != null) {
				key = getDelegateKey(service, method);
				// Delegates never overwrite: a key already present, whether from the service
				// itself or an earlier delegate, keeps its entry.
				if (!registerMap.containsKey(key)) {
					registerMap.put(key, new RpcRegisterItem(delegate, method,
							ann.args(), service));
				}
			}
		}
	}
	protected void removeDelegate(Object service, Object delegate) throws Exception {
		Class cls = delegate.getClass();
		Method[] methods = cls.getMethods();
		Rpc ann = null;
		for (Method method : methods) {
			ann = method.getAnnotation(Rpc.class);
			if (ann != null) {
				registerMap.remove(getDelegateKey(service, method));
			}
		}
	}

	public static List<String> getPathListByService(Class<?> clazz) {
		List<String> pathList = new Vector<String>();

		Method[] methods = clazz.getMethods();
		for (Method method : methods) {
			Rpc ann = method.getAnnotation(Rpc.class);
			if (ann != null) {
				String path = getPath(clazz, method);
				pathList.add(path);
			}
		}
		return pathList;
	}
	
	protected void addRpc(Object service) throws Exception {
		String key;
		Class cls = service.getClass();
		Method getDelegatesMethod = null, method;
		Method[] methods = cls.getMethods();
		Rpc ann = null;
		for (int i = 0; i < methods.length; i++) {
			method = methods[i];
			// Only the first public no-argument getDelegates that returns Object[] is used.
			if (getDelegatesMethod == null
					&& method.getName().equals(GET_DELEGATES_METHOD_NAME)
					&& method.getReturnType().equals(Object[].class)
					&& method.getParameterTypes().length == 0) {
				getDelegatesMethod = method;
			} 
			ann = method.getAnnotation(Rpc.class);
			if (ann != null) {
				key = getKey(cls, method);
				// A plain put, so re-adding a service replaces its earlier entries with the same
				// key.
				registerMap.put(key, new RpcRegisterItem(service, method, ann.args()));
			}
		}
		if (getDelegatesMethod != null) {
			// Delegates are fetched once, at registration; a null array adds none.
			Object[] delegates = (Object[]) getDelegatesMethod.invoke(service);
			if (delegates != null) {
				for (Object delegate : delegates)
					addDelegate(service, delegate);
			}
		}
		// Registration happens before start(), so the service's methods are already in the table
		// while start runs.
		serviceInstanceMap.put(cls, service);
		invokeMethod (service, START_METHOD_NAME);
	}

	protected String getChangePath(String defaultPath) {
		String prefix = null;
		String patternPath = null;
		// Example: "a.b.*" becomes "/a/b", and "a.b" also becomes "/a/b", while "a.b*", where the
		// star does not follow a dot, gives null and registers nothing.
		if(defaultPath.lastIndexOf('*') >= 0) {
			if(defaultPath.lastIndexOf('.') != defaultPath.lastIndexOf('*') - 1)
				return null;
			prefix = defaultPath.substring(0, defaultPath.lastIndexOf('*') - 1);
			patternPath =  '/' + prefix.replace('.', '/');
		}else {
			patternPath =  '/' + defaultPath.replace('.', '/');
		}
		return patternPath;
	}
	
	protected void addDefaultRpcObject(String defaultPath,Object service)throws Exception {		
		// The naming service is informed first, even if the path then turns out invalid.
		if(RpcNaming.getNamingServiceURL() != null){
			RpcNaming.instance().registerDefault(defaultPath, service);	
		}
		String patternPath = getChangePath(defaultPath); 
		if(patternPath == null) return;
		
		Class cls = service.getClass();
		Method[] methods = cls.getMethods();
		Rpc ann = null;
		for (Method method : methods) {
			// Only methods named defautHandler, compared without case, that carry @Rpc are used;
			// with several matches, the last one scanned wins.
			if("defautHandler".equalsIgnoreCase(method.getName())){
				ann = method.getAnnotation(Rpc.class);
				if (ann != null) {
					defaultRegisterMap.put(patternPath,
							new RpcRegisterItem(service, method, ann.args()));
				}
			}
		}
		
		serviceInstanceMap.put(cls,service);
		invokeMethod (service, START_METHOD_NAME);
	}
	
	/**
	 * Looks up a public no-argument method by name; if there is none, nothing happens, and if it
	 * throws, the error is logged and rethrown to the add or remove call.
	 */
	protected void invokeMethod(Object obj, String methodName) throws Exception {
		try {
			long time = 0;
			Method method = obj.getClass().getMethod(methodName);
			if(log.isDebugEnabled())
				time = System.currentTimeMillis();
			method.invoke(obj);
			if(log.isDebugEnabled()) {
				String classname = obj.getClass().getName();
				log.debug(methodName  + " service: " + classname + " use" + 
					(System.currentTimeMillis()-time) + " ms.");
			}
		} catch (NoSuchMethodException nse) {
			// the lifecycle method is optional
		} catch (Exception e) {
			String mName = obj.getClass().getName() + '.' + methodName;
			log.error("Exception in " + mName + "()");
			throw e;
		}
	}
	
	protected void removeRpc(Object service) throws Exception {
		removeRpc(service.getClass());
	}

	public void removeRpc(Class cls) throws Exception {
		Object service = serviceInstanceMap.get(cls);
		if(service == null) return;
		Method getDelegatesMethod = null, method;
		Method[] methods = cls.getMethods();
		Rpc ann = null;
		for (int i = 0; i < methods.length; i++) {
			method = methods[i];
			if (getDelegatesMethod == null
					&& method.getName().equals(GET_DELEGATES_METHOD_NAME)
					&& method.getReturnType().equals(Object[].class)
					&& method.getParameterTypes().length == 0) {
				getDelegatesMethod = method;
			}
			ann = method.getAnnotation(Rpc.class);
			if (ann != null) {
				// Keys are rebuilt from the class and its methods, so they match those stored by
				// addRpc for the same class.
				registerMap.remove(getKey(cls, method));
			}
		}
		if (getDelegatesMethod != null) {
			// getDelegates is called again here, so removal only covers the delegates it returns
			// now.
			Object[] delegates = (Object[]) getDelegatesMethod.invoke(service);
			if (delegates != null) {
				for (Object delegate : delegates)
					removeDelegate (service, delegate);
			}
		}
		invokeMethod (service, STOP_METHOD_NAME);
	}
	
	protected void removeDefaultRpc(String defaultPath,Class cls)throws Exception{
		String patternPath = getChangePath(defaultPath); 
		if(patternPath == null) return;
		Object service = serviceInstanceMap.get(cls);
		if(service == null) return;
		if(RpcNaming.getNamingServiceURL() != null){
			RpcNaming.instance().unregisterDefault(defaultPath, service);			
		}
		defaultRegisterMap.remove(patternPath);
		invokeMethod (service, STOP_METHOD_NAME);
	}

	/**
	 * Lookup order is the exact key with the given argument names, then the bare path, then the
	 * default service with the longest matching prefix; for example, with defaults "/a" and
	 * "/a/b", the path "/a/b/c" goes to "/a/b". Returns null if nothing matches.
	 */
	public RpcRegisterItem getItem(String path, Set<String> argNames) {
		RpcRegisterItem item = registerMap.get(getKey(path, argNames));
		if(item == null) {
			item = registerMap.get(getKey(path, null));
		}
		if (item == null) {
			long len = 0;
			String longestKey = null;
			for(String defaultKey : defaultRegisterMap.keySet()){				
				if (path.startsWith(defaultKey) && len<defaultKey.length()) {
					len = defaultKey.length();
					longestKey = defaultKey;
				}
			}
			if(longestKey != null)
			   item = defaultRegisterMap.get(longestKey);
		}		
		return item;
	}
	public void dump(OutputStream os) {
		PrintStream out = new PrintStream(os);
		Method method = null;
		Class cls = null;
		for (RpcRegisterItem call : registerMap.values()) {
			method = call.getMethod();
			cls = method.getDeclaringClass();
			out.println("/" + getRpcServicePath(cls) + "/" + 
					getMethodRpcName(method) + getPrototype(method) + " : " + cls.getName());
		}
		out.println("total: " + registerMap.size());
		for(RpcRegisterItem call : defaultRegisterMap.values()) {
			method = call.getMethod();
			cls = method.getDeclaringClass();
			out.println("/" + getRpcServicePath(cls) + "/" + 
					getMethodRpcName(method) + getPrototype(method) + " : " + cls.getName());
		}
		out.println("default total: " + defaultRegisterMap.size());
	}
	
	/**
	 * Builds the signature text for dump by pairing the annotation's argument names with parameter
	 * types from the second on, since the first is the context; a method taking (RpcContext, long)
	 * with args {clientID} yields "(long clientID) ", and names beyond the parameters show as
	 * unknow.
	 */
	private String getPrototype(Method method) {
		StringBuilder buf = new StringBuilder();
		Rpc rpc = method.getAnnotation(Rpc.class);		
		Class[] cls = method.getParameterTypes();
		String[] args = rpc.args();
		int j = 1; 
		buf.append("(");
		for(String arg : args){
			if (j == cls.length -1) {
				buf.append(cls[j++].getSimpleName() + " " + arg);
			} else if (j < cls.length) {
				buf.append(cls[j++].getSimpleName() + " " + arg + ", ");
			} else {
				buf.append(", unknow " + arg);
			}
		}
		buf.append(") ");

		cls = method.getExceptionTypes();
		if(cls != null && cls.length > 0) {
			buf.append("throws ");
		}
		int i = 0;
		for(Class c : cls) {
			buf.append(c.getSimpleName());
			if(cls.length != ++i) {
				buf.append(", ");
			}
		}
		return buf.toString();
	}
	
	/**
	 * Set through the static setSecurityChecker on the current singleton, so it does not carry
	 * over when setInstance swaps instances.
	 */
	private RpcSecurityChecker securityChecker;

	void setRpcSecurityChecker(RpcSecurityChecker checker) {
		this.securityChecker = checker;
	}
	
	RpcSecurityChecker getSecurityChecker() {
		return this.securityChecker;
	}
	
	boolean hasSecurityChecker() {
		return this.securityChecker != null;
	}
	
	public static void setSecurityChecker(RpcSecurityChecker checker) {
		instance.setRpcSecurityChecker(checker);
	}
	
	private IUpgradeHandler upgradeHandler;
	IUpgradeHandler getRpcUpgradeHandler() {
		return upgradeHandler;
	}

	void setRpcUpgradeHandler(IUpgradeHandler upgradeHandler) {
		this.upgradeHandler = upgradeHandler;
	}
	
	public static void setUpgradeHandler(IUpgradeHandler upgradeHandler) {
		instance.setRpcUpgradeHandler(upgradeHandler);
	}
}

/*
 * Client-side facade over one MDP connection. It serializes FStruct arguments into bytes for
 * synchronous and asynchronous invocations, forwards timeout and reconnect settings, and attaches
 * message listeners through the MRB service manager. A process-wide default instance can be stored
 * with setDefault and read with getDefault. After close the connection field is null, so any
 * further call on the same instance throws NullPointerException.
 */
package com.beldatra.base.rpc.msg;

import com.beldatra.base.rpc.mdp.MDP;
import com.beldatra.base.rpc.mrb.MRBServiceManager;
import com.beldatra.external.dsf.base.rpc.mdp.IAsyncHandler;

import javax.net.ssl.SSLContext;

import net.commustru.fstru.FStruEncoder;
import net.commustru.fstru.FStruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MSG{
	
	private static Log log = LogFactory.getLog(MSG.class);
	
	private MDP mdp;
	private static MSG instance;
	
	private boolean registerService = false;
	
	MSG(MDP mdp){
		this.mdp = mdp;
	}
	
	public static MSG createInstance(String url) throws Exception{
		return new MSG(MDP.createInstance(url));
	}
	
	public static MSG createInstance(String url, SSLContext sslContext) throws Exception{
		return new MSG(MDP.createInstance(url, sslContext));
	}
	
	public static void setDefault(MSG msg){
		instance = msg;
	}
	
	public static MSG getDefault(){
		return instance;
	}
	
	/**
	 * 尝试重新连接
	 * 
	 * @param timeout
	 * @throws Exception
	 */
	public void tryConnect(int timeout) throws Exception {
		mdp.tryConnect(timeout);
	}

	/**
	 * 设置超时时间
	 * 
	 * @param timeout
	 */
	public void setTimeout(int timeout) {
		mdp.setTimeout(timeout);
	}
	
	public int getTimeout() {
		return mdp.getTimeout();
	}
	
	public String getURL(){
		return mdp.getURL();
	}
	
	/**
	 * A null data argument is sent as an empty byte array. Otherwise the struct is serialized and
	 * the encoder finished before its bytes are taken.
	 */
	public byte[] invoke(int pid, int mid, int cmdCode, FStruct data) throws Exception{
		if(data != null){
			FStruEncoder enc = new FStruEncoder();
			data.serialize(enc);
			enc.finish();
			return mdp.invoke(pid, mid, cmdCode, enc.toByteArray());
		}
		
		return mdp.invoke(pid, mid, cmdCode, new byte[0]);
	}
	
	/**
	 * 
	 * @param handler
	 * @param pid
	 * @param mid
	 * @param cmdCode
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public char asyncInvoke(IAsyncHandler handler, int pid, int mid, int cmdCode, FStruct data) throws Exception{
		if(data != null){
			FStruEncoder enc = new FStruEncoder();
			data.serialize(enc);
			enc.finish();
			return mdp.asyncInvoke(handler, pid, mid, cmdCode, enc.toByteArray());
		}
		
		return mdp.asyncInvoke(handler, pid, mid, cmdCode, new byte[0]);
	}
	
	/**
	 * Passes the given timeout along with the encoded struct; null data is again sent as an empty
	 * byte array.
	 */
	public char asyncInvoke(IAsyncHandler handler, int pid, int mid, int cmdCode, FStruct data, int timeout) throws Exception{
		if(data != null){
			FStruEncoder enc = new FStruEncoder();
			data.serialize(enc);
			enc.finish();
			return mdp.asyncInvoke(handler, pid, mid, cmdCode, enc.toByteArray(), timeout);
		}
		
		return mdp.asyncInvoke(handler, pid, mid, cmdCode, new byte[0], timeout);
	}
	
	public void registerMSGListener(int cmdCode, IMSGListener msgListener){
		try {
			// The flag passed is false on the first successful registration and true on every
			// later one. If the call throws, the error is only logged and the flag keeps its
			// value.
			MRBServiceManager.instance().registerMSGListener(mdp, cmdCode, msgListener, registerService);
			registerService = true;
		} catch (Exception e) {
			log.error("", e);
		}
	}
	
	public void unRegisterMSGListener(int cmdCode, IMSGListener msgListener){
		MRBServiceManager.instance().unRegisterMSGListener(cmdCode, msgListener);
	}

	/**
	 * 关闭当前的连接
	 */
	public void close(){
		mdp.close();
		mdp = null;
	}

}

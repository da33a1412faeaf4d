/*
 * Client-side entry point that packs holder arguments into a CDR argument block, sends it over an
 * MDP connection and wraps the returned bytes in a CdrResponse. Each invoke and asyncInvoke
 * overload addresses the target either by pid and mid or by a service name, optionally with a
 * per-call timeout. The Streamable overloads only wrap their holders in CdrArguments first. A
 * process-wide default instance can be stored and fetched.
 */
package com.beldatra.external.dsf.base.rpc.mrb;

import com.beldatra.base.rpc.mdp.MDP;
import com.beldatra.base.rpc.mdp.MDPSocketClient;
import com.beldatra.external.dsf.base.rpc.cdr.CdrArguments;
import com.beldatra.external.dsf.base.rpc.mdp.IAsyncHandler;
import com.beldatra.external.dsf.base.rpc.mdp.MDPError;

import javax.net.ssl.SSLContext;

import org.omg.CORBA.portable.Streamable;

public class MRB {
	/**
	 * Communication flag value set on the socket client of every MDP this class wraps.
	 */
	private static final byte MRB_COMM_FLG = 0x10;
	/**
	 * Public so callers can reach the transport directly; it becomes null after close.
	 */
	public  MDP mdp;
	
	private static MRB instance;
	
	
	/**
	 * Package-private: outside code goes through createInstance, which first builds the MDP from a
	 * URL and an optional SSL context.
	 */
	MRB(MDP mdp) {
		this.mdp = mdp;
		MDPSocketClient mdpClient = this.mdp.getSocketClient();
		mdpClient.setCommFlag(MRB_COMM_FLG);
	}
	
	public static MRB createInstance(String url) throws Exception {
	    MDP mdp = MDP.createInstance(url);
	    return new MRB(mdp);
	}
	
	public static MRB createInstance(String url, SSLContext sslContext) throws Exception {
	    MDP mdp = MDP.createInstance(url, sslContext);
	    return new MRB(mdp);
	}
	
    /**
     * Stores a shared instance in a static field; getDefault returns null until this is called.
     */
    public static void setDefault(MRB mrb) {
        instance = mrb;
    }

    public static MRB getDefault() {
        return instance;
    }
    
    public void tryConnect(int timeout) throws Exception {
    	mdp.tryConnect(timeout);
    }
 
	public void setTimeout(int timeout) {
	    mdp.setTimeout(timeout);
	}

	public int getTimeout() {
		return mdp.getTimeout();
	}

	public String getURL() {
        return mdp.getURL();
    }
	
	public CdrResponse invoke(int pid, int mid, int cmdCode, Streamable... inArgs) throws MDPError {
		byte[] rsp = mdp.invoke(pid, mid, cmdCode, new CdrArguments(inArgs).encode());
		return new CdrResponse(rsp);
	}
	
	public CdrResponse invoke(String service, int cmdCode, Streamable... inArgs) throws MDPError {
	    return invoke(service, cmdCode, new CdrArguments(inArgs));
	}
	
	public CdrResponse invoke(int timeout, String service, int cmdCode, Streamable... inArgs) throws MDPError {
	    return invoke(timeout, service, cmdCode, new CdrArguments(inArgs));
	}
	
	public CdrResponse invoke(String service, int cmdCode, CdrArguments args) throws MDPError {
        byte[] rsp = mdp.invoke(service, cmdCode, args.encode());
        return new CdrResponse(rsp);
    }
	
	/**
	 * The timeout is passed as the last argument of mdp.invoke for this call only, while
	 * setTimeout changes the value held by mdp.
	 */
	public CdrResponse invoke(int timeout, String service, int cmdCode, CdrArguments args) throws MDPError {
        byte[] rsp = mdp.invoke(service, cmdCode, args.encode(), timeout);
        return new CdrResponse(rsp);
    }

	/**
	 * The async overloads return the char produced by mdp.asyncInvoke and build no CdrResponse;
	 * the handler is passed through unchanged.
	 */
	public char  asyncInvoke(IAsyncHandler handler, String service, int cmdCode, Streamable... inArgs) {
        return asyncInvoke(handler, service, cmdCode, new CdrArguments(inArgs));
    }

	public char  asyncInvoke(int timeout, IAsyncHandler handler, String service, int cmdCode, Streamable... inArgs) {
        return asyncInvoke(timeout, handler, service, cmdCode, new CdrArguments(inArgs));
    }
	
	public char  asyncInvoke(IAsyncHandler handler, String service, int cmdCode, CdrArguments args)  {
        return mdp.asyncInvoke(handler, service, cmdCode, args.encode());
    }
	
	public char  asyncInvoke(int timeout, IAsyncHandler handler, String service, int cmdCode, CdrArguments args)  {
        return mdp.asyncInvoke(handler, service, cmdCode, args.encode(), timeout);
    }

	public char  asyncInvoke(IAsyncHandler handler, int pid, int mid, int cmdCode, Streamable... inArgs) {
        return mdp.asyncInvoke(handler, pid, mid, cmdCode, new CdrArguments(inArgs).encode());
    }

	public char  asyncInvoke(int timeout, IAsyncHandler handler, int pid, int mid, int cmdCode, Streamable... inArgs) {
        return mdp.asyncInvoke(handler, pid, mid, cmdCode, new CdrArguments(inArgs).encode(), timeout);
    }
	
	/**
	 * Nulls the field after closing, so any later call on this object throws a
	 * NullPointerException.
	 */
	public void close() {
		mdp.close();
		mdp = null;
	}

}

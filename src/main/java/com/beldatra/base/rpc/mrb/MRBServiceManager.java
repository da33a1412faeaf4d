/*
 * Process-wide singleton that registers and removes IMRBHandler services by process id or by
 * service name. Each handler is wrapped in MRBHandle, and the work is delegated to the inherited
 * ServiceManager methods together with the MDP of the default MRB.
 */
package com.beldatra.base.rpc.mrb;

import com.beldatra.base.rpc.mdp.MDP;
import com.beldatra.base.rpc.mdp.ServiceManager;
import com.beldatra.external.dsf.base.rpc.mrb.IMRBHandler;
import com.beldatra.external.dsf.base.rpc.mrb.MRB;

public class MRBServiceManager extends ServiceManager {
	
	private static MRBServiceManager instance;
	private static MDP mdp;
	
	private MRBServiceManager(){
		
	}
	
	public static MRBServiceManager instance(){
		if(instance == null){
			instance = new MRBServiceManager();
			// The MDP is read only on the first call. If no default MRB exists at that moment, it
			// stays null for every later register and unRegister call, even after a default is
			// set.
			mdp = MRB.getDefault() == null ? null : MRB.getDefault().mdp;
		}
		
		return instance;
	}
	
	/**
	 * 注册服务地址
	 * 
	 * @param procid
	 * @param mrbHandler
	 * @throws Exception
	 */
	public void register(int procid, IMRBHandler mrbHandler) throws Exception {
		super.register(mdp, procid, new MRBHandle(mrbHandler));
	}

	
	/**
	 * 注册服务地址
	 * 
	 * @param serviceName
	 * @param mrbHandler
	 * @throws Exception
	 */
	public void register(String serviceName, IMRBHandler mrbHandler) throws Exception {
		super.register(mdp, serviceName, new MRBHandle(mrbHandler));
	}

	/**
	 * 移除服务
	 * 
	 * @param procid
	 * @throws Exception
	 */
	public void unRegister(int procid) throws Exception {
		super.unRegister(mdp, procid);
	}

	
	/**
	 * 移除服务
	 * 
	 * @param serviceName
	 * @throws Exception
	 */
	public void unRegister(String serviceName) throws Exception {
		super.unRegister(mdp, serviceName);
	}

}

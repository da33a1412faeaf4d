/*
 * Shuts the process down. It first starts a watchdog that forces System.exit after the wait time
 * plus two seconds. It then marks the framework as stopping and uses reflection to close the OSGi
 * framework held in EclipseStarter's private static osgi field. Next it releases the write lock
 * and deletes the instance's OSGi cache. Finally it waits two seconds and exits, so the exit still
 * happens if an earlier step throws.
 */
package com.beldatra.base.framework;

import com.beldatra.base.launcher.BaseUtil;

import java.io.File;
import java.lang.reflect.Field;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.osgi.framework.internal.core.OSGi;

public class StopDsThread extends Thread {
	private static Log log = LogFactory.getLog(StopDsThread.class);

	private static int defaultForceShutTime = 40000; // forceShutTime

	String instanceName=null;
	String homedir=null;
	long waittime=0;

	public StopDsThread(String name,long waittime){
		super(name);
		this.waittime=waittime;
		instanceName=Framework.getInstanceName();
		homedir=Framework.getHomeDir();
	}

	public StopDsThread(String name){
		// The wait comes from the forceShutTime system property, with a default of 40000 ms, so by
		// default the watchdog exits after 42 seconds.
		this(name,Integer.getInteger("forceShutTime",defaultForceShutTime).intValue());
	}


	public void run() {
		try {
            Thread thread = new Thread() {
                public void run() {
					try {
						sleep(waittime); // forceShutTime
					} catch (InterruptedException e1) {
						log.error("",e1);
					}
					try {
						sleep(2000);
					} catch (InterruptedException e) {
					}
                    FrameInformationManager.printInfo();
                    System.exit(0);
                }
            };
            thread.start();

			StatusInfoUtil.setFrameworkStopping();

			Class<?> c=Class.forName(EclipseStarter.class.getName());
			Field f=c.getDeclaredField("osgi");
			f.setAccessible(true);

			OSGi osgi=(OSGi)f.get(null);
			osgi.close();
            BaseUtil.getInstance().removeWriteLock();
			deleteCache();
		} catch (Exception e) {
			log.error("stop ds",e);
		}
		try{
			try {
				sleep(2000);
			} catch (InterruptedException e) {
			}
			System.exit(0);
		}catch(Exception e){}
	}


	private void deleteCache(){
		File cacheDir=new File(homedir,"var/"+instanceName+"/org.eclipse.osgi");
		if(cacheDir.exists()){
			deleteAll(cacheDir);
		}
	}


	/**
	 * Deletes depth-first: children are removed before their directory, because a directory that
	 * still has contents cannot be deleted.
	 */
	private void deleteAll(File cacheDir){
		for(File file:cacheDir.listFiles()){
			if(file.isDirectory()){
				deleteAll(file);
			}
			else{
				file.delete();
			}
		}
		cacheDir.delete();
	}

}

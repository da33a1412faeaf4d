/*
 * Offers the read-only subset of the console commands in CommandProviderEx: status snapshot, TCP
 * connections, registered RPC methods, event subscribers and thread pool sizes. It has no
 * log-level or pool-size setters. Each method builds its text, prints it once and returns null.
 * The event dump reads its map from RpcUtil.getSubscribers rather than from RpcEMHandler.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.framework.Framework;
import com.beldatra.base.framework.StatusInfoUtil;
import com.beldatra.base.rpc.nio.Clients;
import com.beldatra.base.rpc.nio.QueuedThreadPool;
import com.beldatra.base.rpc.nio.SocketConnection;
import com.beldatra.base.rpc.nio.ThreadPoolManager;
import com.beldatra.external.dsf.base.rpc.em.EventClassType;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;

public class CommandProviderNamingEx implements CommandProvider
{
	private String newline = System.getProperty("line.separator");
	/**
	 * rt ends each output line, so the next line is indented by a tab.
	 */
	private String rt = newline + "\t";

	/**
	 * Prints instance name, bundle state, config directory, start and running time in ms, heap use
	 * in bytes, live thread count, and the installed bundle names, one per indented line.
	 */
	public Object _dsinfo(CommandInterpreter intp)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.newline + "-------Desktop Server Snapshot--------" + rt);
		buffer.append("instance name \t\t" + Framework.getInstanceName() + rt);
		buffer.append("ds state \t\t" + StatusInfoUtil.getBundlesState() + rt);
		buffer.append("config directory \t" + Framework.getConfigDir() + rt);
		buffer.append("start time \t\t" + StatusInfoUtil.getStartTime() + " ms" + rt);
		buffer.append("running time \t\t" + StatusInfoUtil.getRunTime() + " ms" + rt);
		buffer.append("heap memory used \t" + StatusInfoUtil.getHeapMemoryUsageUsed() + " bytes" + rt);
		buffer.append("number of live threads \t" + StatusInfoUtil.getThreadCount() + rt);
		buffer.append("install bundles :" + rt);

		for (String bundle : StatusInfoUtil.getBundleNames())
		{
			buffer.append("\t" + bundle + rt);
		}

		intp.print(buffer.toString());
		return null;
	}

	/**
	 * One row per connection: remote address and port, TCPS when isSSLConnection is true or TCP
	 * otherwise, then the client id. An empty array prints only the header.
	 */
	public Object _dumpConnections(CommandInterpreter intp)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.newline + "-------Desktop Server TCP Connection Information--------" + rt);
		 SocketConnection[] connections =
		 Clients.getSocketConnections();
		 for(int i=0;i<connections.length;i++)
		 {
		 SocketConnection connector=connections[i];
		 buffer.append(connector.getRemoteAddress()).append(":").append(connector.getRemotePort());
		 if(connector.isSSLConnection())
		 {
		 buffer.append("\t").append("TCPS");
		 }
		 else
		 {
		 buffer.append("\t").append("TCP");
		 }
		 buffer.append("\t").append(connector.getClientID()+rt);
		 }
		intp.print(buffer.toString());
		return null;
	}

	/**
	 * The register dumps into a memory buffer, which is turned into text with the platform default
	 * charset before printing.
	 */
	public Object _dumprpc(CommandInterpreter intp)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RpcRegister.instance().dump(out);
		intp.print(out.toString());
		return null;
	}

	public Object _dumpevent(CommandInterpreter intp)
	{
		StringBuffer buffer = new StringBuffer();
		int count = 0;
		// The total counts map entries, so a subscriber listed under two event types adds 2.
		Map<EventClassType, Set<String>> subscribers = RpcUtil.getSubscribers();
		for (Map.Entry<EventClassType, Set<String>> entry : subscribers.entrySet())
		{
			buffer.append(entry.getKey() + rt);
			for (String sub : entry.getValue())
			{
				buffer.append(sub + ";");
				count++;
			}
			buffer.append(newline);
		}
		buffer.append("total subscribers: " + count + rt);
		intp.print(buffer.toString());
		return null;
	}

	public Object _dumpThreadPoolInfo(CommandInterpreter intp)
	{
		StringBuffer buffer = new StringBuffer();
		int min = 0;
		int max = 0;
		int size = 0;
		ThreadPoolManager manager = ThreadPoolManager.getInstance();
		// The read and event pools report core size as min; the write and task pools report
		// QueuedThreadPool values. Each size is read once and may change while the text is being
		// built.
		ThreadPoolExecutor threadPool = manager.getReadThreadPool();
		min = threadPool.getCorePoolSize();
		max = threadPool.getMaximumPoolSize();
		size = threadPool.getQueue().size();
		buffer.append(rt);
		buffer.append("read thread pool minThreads=" + min + " maxThreads=" + max + " queueSize=" + size + rt);

		QueuedThreadPool queuePool = manager.getWriteThreadPool();
		min = queuePool.getMinThreads();
		max = queuePool.getMaxThreads();
		size = queuePool.getQueueSize();
		buffer.append("write thread pool minThreads=" + min + " maxThreads=" + max + " queueSize=" + size + rt);
		queuePool = manager.getTaskThreadPool();
		min = queuePool.getMinThreads();
		max = queuePool.getMaxThreads();
		size = queuePool.getQueueSize();
		buffer.append("task thread pool minThreads=" + min + " maxThreads=" + max + " queueSize=" + size + rt);
		threadPool = manager.getEventThreadPool();
		min = threadPool.getCorePoolSize();
		max = threadPool.getMaximumPoolSize();
		size = threadPool.getQueue().size();
		buffer.append("event thread pool minThreads=" + min + " maxThreads=" + max + " queueSize=" + size + rt);
		intp.print(buffer.toString());
		return null;
	}

	@Override
	public String getHelp()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.newline + "------ Desktop Server extended Commamd ------" + rt);
		buffer.append(rt);
		buffer.append("dsinfo - query ds iner status" + rt);
		buffer.append(rt);
		buffer.append("dumprpc - dump all registered rpc methods" + rt);
		buffer.append(rt);
		buffer.append("dumpevent - dump all subscribed CDR event" + rt);
		buffer.append(rt);
		buffer.append("dumpThreadPoolInfo - dump all thread pool info" + rt);

		buffer.append(rt);
		buffer.append("dumpConnections - dump all tcp connection info" + rt);
		buffer.append(rt);

		return buffer.toString();
	}

}

/*
 * Provides Equinox OSGi console commands: the console runs each public method whose name starts
 * with an underscore as a command named by the rest of the name, and passes the interpreter for
 * arguments and output. Most commands print server diagnostics (status snapshot, TCP connections,
 * registered RPC methods, event subscribers, thread pool sizes), built in a StringBuffer and
 * printed at once. settrace sets the root log level, and three setters change pool maximum sizes.
 * Each command returns null, and a missing or unparsable number prints the help text.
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

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;

public class CommandProviderEx implements CommandProvider
{
	private String newline = System.getProperty("line.separator");
	/**
	 * Every output line ends with rt, so the line after it is indented by one tab.
	 */
	private String rt = newline + "\t";

	public Object _settrace(CommandInterpreter intp)
	{
		String level = intp.nextArgument();
		// With no argument nothing changes; only the help text is printed.
		if (level == null)
		{
			intp.println(getHelp());
		}
		else
		{
			// Only the root logger's level is set; by log4j rules, loggers with their own explicit
			// level keep it. Names match case-insensitively, so WARN and warn both work.
			Logger logger = LogManager.getRootLogger();
			if ("debug".equalsIgnoreCase(level))
				logger.setLevel(Level.DEBUG);
			else if ("info".equalsIgnoreCase(level))
				logger.setLevel(Level.INFO);
			else if ("warn".equalsIgnoreCase(level))
				logger.setLevel(Level.WARN);
			else if ("error".equalsIgnoreCase(level))
				logger.setLevel(Level.ERROR);
			else if ("fatal".equalsIgnoreCase(level))
				logger.setLevel(Level.FATAL);
			else if ("trace".equalsIgnoreCase(level))
				logger.setLevel(Level.TRACE);
			else if ("all".equalsIgnoreCase(level))
				logger.setLevel(Level.ALL);
			else if ("off".equalsIgnoreCase(level))
				logger.setLevel(Level.OFF);
			else
			{
				// An unrecognised name leaves the level as it was and shows it before the help.
				intp.println("Current Log Level : " + logger.getLevel().toString() + "\n\t");
				intp.println(getHelp());
			}
		}
		return null;
	}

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

	public Object _dumpConnections(CommandInterpreter intp)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.newline + "-------Desktop Server TCP Connection Information--------" + rt);
		 // Each connection gives one row: remote address:port, then TCPS when isSSLConnection is
		 // true or TCP otherwise, then the client id. An empty array prints only the header.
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

	public Object _dumprpc(CommandInterpreter intp)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// dump writes into an in-memory buffer, whose bytes are turned into text with the platform
		// default charset before printing.
		RpcRegister.instance().dump(out);
		intp.print(out.toString());
		return null;
	}

	public Object _dumpevent(CommandInterpreter intp)
	{
		StringBuffer buffer = new StringBuffer();
		int count = 0;
		// Prints each event type, then its subscribers joined by ';' on one line. The total counts
		// entries across all types, so a subscriber listed under two types counts twice.
		Map<EventClassType, Set<String>> subscribers = RpcEMHandler.instance.GetSubscribers();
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
		// The read and event pools are ThreadPoolExecutors, reported by core size, maximum size
		// and queued task count. The write and task pools are QueuedThreadPools, reported by their
		// own min, max and queue size.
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

	public Object _setMaxReadPoolSize(CommandInterpreter intp)
	{
		String max = intp.nextArgument();
		int maxThreads = 0;
		try
		{
			// A missing argument (null) or text such as "ten" throws NumberFormatException here;
			// the help is shown and no pool changes.
			maxThreads = Integer.valueOf(max);
		}
		catch (Exception e)
		{
			intp.println(getHelp());
			return null;
		}
		ThreadPoolExecutor threadPool = ThreadPoolManager.getInstance().getReadThreadPool();
		// The new maximum may not go below the core size. With a core of 4, an argument of 2
		// prints a failure and leaves the pool unchanged, while 8 is applied at once.
		if (maxThreads < threadPool.getCorePoolSize())
		{
			intp.println("failed : maxThreads " + maxThreads + " is less than minThreads" + threadPool.getCorePoolSize());
		}
		else
		{
			threadPool.setMaximumPoolSize(maxThreads);
			intp.print("success : set read thread pool maxThreads = " + maxThreads);
		}
		return null;
	}

	public Object _setMaxTaskPoolSize(CommandInterpreter intp)
	{
		String max = intp.nextArgument();
		int maxThreads = 0;
		try
		{
			maxThreads = Integer.valueOf(max);
		}
		catch (Exception e)
		{
			intp.println(getHelp());
			return null;
		}
		QueuedThreadPool threadPool = ThreadPoolManager.getInstance().getTaskThreadPool();
		// Same guard as the read pool setter, but checked against the QueuedThreadPool minimum.
		if (maxThreads < threadPool.getMinThreads())
		{
			intp.println("failed : maxThreads " + maxThreads + " is less than minThreads" + threadPool.getMinThreads());
		}
		else
		{
			threadPool.setMaxThreads(maxThreads);
			intp.print("success : set task thread pool maxThreads = " + maxThreads);
		}
		return null;
	}

	public Object _setMaxWritePoolSize(CommandInterpreter intp)
	{
		String max = intp.nextArgument();
		int maxThreads = 0;
		try
		{
			maxThreads = Integer.valueOf(max);
		}
		catch (Exception e)
		{
			intp.println(getHelp());
			return null;
		}
		QueuedThreadPool threadPool = ThreadPoolManager.getInstance().getWriteThreadPool();
		// Works the same as the task pool setter, but on the write pool.
		if (maxThreads < threadPool.getMinThreads())
		{
			intp.println("failed : maxThreads " + maxThreads + " is less than minThreads" + threadPool.getMinThreads());
		}
		else
		{
			threadPool.setMaxThreads(maxThreads);
			intp.print("success : set write thread pool maxThreads = " + maxThreads);
		}
		return null;
	}

	/**
	 * The text is static, so a new command method needs its own line here to appear in the help.
	 */
	@Override
	public String getHelp()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.newline + "------ Desktop Server extended Commamd ------" + rt);
		buffer.append("settrace <level> - specified the log level" + rt);
		buffer.append("level : < fatal | error | warn | info | debug | trace | off >" + rt);
		buffer.append(rt);
		buffer.append("setMaxReadPoolSize - set max read thread pool size" + rt);
		buffer.append(rt);
		buffer.append("setMaxWritePoolSize - set max write thread pool size" + rt);
		buffer.append(rt);
		buffer.append("setMaxTaskPoolSize - set max rpc task thread pool size" + rt);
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

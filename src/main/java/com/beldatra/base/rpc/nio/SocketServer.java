/*
 * Runs the NIO selector loop for the RPC layer. One thread, started by start, registers connectors
 * and accepted channels, then waits on the selector. It hands readable keys to SocketReader tasks
 * on the read pool and acceptable keys to AcceptJob tasks on the accept pool. Other threads never
 * register channels themselves: they queue connectors in pendingConnectors or channels in
 * pendingChannels and wake the selector, and the select thread registers them at the top of each
 * pass. stop shuts down the pools and the writer dispatcher, ends and joins the select thread,
 * then closes the selector and every connector.
 */
package com.beldatra.base.rpc.nio;

import com.beldatra.base.framework.monitor.ThreadCheckManager;
import com.beldatra.base.framework.monitor.ThreadChecker;
import com.beldatra.base.rpc.RpcAcceptProtect;
import com.beldatra.base.rpc.RpcSocketClient;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SocketServer implements Runnable,ThreadChecker
{
	private static Log log = LogFactory.getLog(SocketServer.class);
    /**
     * Guards pendingConnectors, which callers of registerConnector fill and the select thread
     * drains.
     */
    private final Object mutex = new Object();
    private List<SocketConnector> pendingConnectors = new ArrayList<SocketConnector>();

    protected Selector selector;
    protected Thread selectThread;
    protected HeartBeatObserver observer;
    protected SocketWriterDispatcher writerDispatcher;
    protected ExecutorService readThreadPool;
    protected QueuedThreadPool taskThreadPool;

    /**
     * start, stop and isRunning read and write this under runLock; the select loop exits once it
     * becomes false.
     */
    protected Boolean running;
    private Object runLock = new Object();

	private final Map<String,SocketClientConnector> clientConnectors = new ConcurrentHashMap<String,SocketClientConnector>();

	private List<SocketConnector> connectors = new ArrayList<SocketConnector>();
	/**
	 * Accepted channels with their new connections, waiting for the select thread to register them
	 * for OP_READ.
	 */
	private Map<SocketChannel,SocketConnection> pendingChannels = new ConcurrentHashMap<SocketChannel,SocketConnection>();

	public SocketServer()
	{
        running = false;
	}

	/**
	 * Opens the connector before queueing it, so its channel exists when the select thread calls
	 * getChannel. Client connectors are also indexed by their key for getClientConnector.
	 */
	public void addConnector(SocketConnector connector) throws IOException
	{
	    connector.open();

	    connectors.add(connector);

		connector.setServer(this);

		if(connector instanceof SocketClientConnector)
		{
			SocketClientConnector c = (SocketClientConnector) connector;
			clientConnectors.put(c.getKey(), c);
		}

		registerConnector(connector);
	}

	void removeConnector(SocketConnector connector) throws Exception
	{

	    // Only client connectors are removed from both collections; any other connector stays
	    // listed.
	    if(connector instanceof SocketClientConnector)
		{
			clientConnectors.remove(connector.getKey());
			connectors.remove(connector);
		}
	}

	void registerConnector(SocketConnector connector)
	{
		synchronized (mutex)
		{
			pendingConnectors.add(connector);
		}

        // A select thread blocked in select would not notice the new entry until some event
        // arrived, so it is woken to register the entry promptly.
        synchronized (runLock)
		{
			if (running)
				selector.wakeup();
		}
	}

	/**
	 * Matches only when the URI's string form equals the key the connector was stored under in
	 * addConnector.
	 */
	public SocketClientConnector getClientConnector(URI uri)
	{
		return clientConnectors.get(uri.toString());
	}

	public SocketClientConnector[] getClientConnectors()
	{
		SocketClientConnector[] array;
		synchronized (clientConnectors)
		{
			array = new SocketClientConnector[clientConnectors.size()];
			clientConnectors.values().toArray(array);
		}
		return array;
	}

	public boolean isRunning()
	{
		synchronized (runLock)
		{
			return running;
		}
	}

	public void start()
	{
		synchronized (runLock)
		{
			if (running)
				return;

			try
			{
				selector = SelectorPool.get();
			}
			catch (Exception e)
			{
				log.error("",e);
				throw new IllegalStateException("open selector failed");
			}

			// Pools that are already set are kept. A missing read pool uses the shared client pool
			// from RpcSocketClient when that pool exists.
			if(readThreadPool == null)
		    {
    		    if(RpcSocketClient.threadPool != null)
    		    {
    		        readThreadPool = RpcSocketClient.threadPool;
    		    }
    		    else
    		    {
    		        readThreadPool = ThreadPoolManager.getInstance().getReadThreadPool();
    		    }
		    }

			if(taskThreadPool == null)
		    {
		        taskThreadPool = ThreadPoolManager.getInstance().getTaskThreadPool();
		    }

			if(writerDispatcher == null)
			{
			    writerDispatcher = SocketWriterDispatcher.getInstance();
			    writerDispatcher.start();
			}

			running = true;
			selectThread = new Thread(this,"nio_selector");
			selectThread.start();

			ThreadCheckManager.getInstance().registerChecker(this);
			// The heartbeat observer starts only when the imap.rpc.connectors system property is
			// set.
			if(System.getProperty("imap.rpc.connectors") != null)
			{
			    observer = new HeartBeatObserver();
			    observer.start();
			}
		}
	}

	public void stop() throws Exception
	{
	    // The observer is stopped outside runLock, even when the server is not running.
	    if(observer != null)
	        observer.stop();

		synchronized (runLock)
		{
			if (!running)
				return;

			if(readThreadPool != null)
		    {
			    readThreadPool.shutdown();
			    readThreadPool = null;
		    }

            if(taskThreadPool != null)
            {
                taskThreadPool.stop();
                taskThreadPool = null;
            }

            if(writerDispatcher != null)
            {
                writerDispatcher.stop();
                writerDispatcher = null;
            }

            ThreadPoolManager.getInstance().shutdowAll();

            // running is cleared before the wakeup so the loop sees the flag when select returns
            // and join can finish. selectNow then flushes cancelled keys before the selector is
            // closed.
            running = false;
			selector.wakeup();
			selectThread.join();
			ThreadCheckManager.getInstance().unregisterChecker(this);
			selector.selectNow();
			selector.close();
			selector = null;

			clientConnectors.clear();

			for(SocketConnector connector : new ArrayList<SocketConnector>(connectors))
			    connector.close();

			connectors.clear();
		}
	}

	public void join() throws InterruptedException
	{
		if (isRunning())
			selectThread.join();
	}

	public void run()
	{
		// An exception in one pass is logged and the loop goes on. The loop ends only when stop
		// clears running, and then the fatal line is logged.
		while(running)
		{
			try
			{
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				doSelect();
			}
			catch (Exception e)
			{
				log.warn("",e);
			}
		}

		log.fatal("This should never happen, thread will be terminated!");
	}

	private void doSelect() throws IOException
	{
		registerPendingConnectors();

		// Pending registrations run before blocking, so a wakeup from registerConnector or
		// AcceptJob gets the new channel registered on the next pass.
		selector.select();
		Iterator<SelectionKey> keyIterator = selector.selectedKeys().iterator();
		SelectionKey key = null;
		while (keyIterator.hasNext())
		{
			key = keyIterator.next();
			// Selected keys must be removed by hand, or the selector keeps reporting them on later
			// passes.
			keyIterator.remove();

			if (!key.isValid())
			{
				key.cancel();
				continue;
			}

            if (key.isReadable())
            {
                // The SocketReader is built on this thread, so its constructor clears OP_READ
                // before the next select and the channel is not handed to a second reader
                // meanwhile.
                readThreadPool.execute(new SocketReader(taskThreadPool, key));
            }
            else if (key.isAcceptable())
			{
				ServerSocketChannel ssc  = null;
                try
                {
                    ssc = (ServerSocketChannel) key.channel();
                    SocketChannel socket = ssc.accept();
                    if (socket != null)
                    {
                    	String ipAddress = socket.socket().getInetAddress().getHostAddress();
                    	
                        // RpcAcceptProtect decides by client IP address. If the address is
                        // refused, or the accept pool declines the job, the new socket is closed
                        // at once.
                        if(RpcAcceptProtect.getInstance().enableAccept(ipAddress))
                        {
                        	boolean result = ThreadPoolManager.getInstance().getAcceptThreadPool().dispatch(new AcceptJob(key,socket));
                            if(!result)
                            {
                                try
                                {
                                    socket.close();
                                }
                                catch (Exception e)
                                {
                                   log.warn("",e);
                                }
                            }
                        }
                        else
                        {
                            log.error("SocketServer accecpt refuse ip address "+ipAddress);	
                            try
	                        {
	                        	socket.close();
	                        }
	                        catch (Exception e)
	                        {
	                           log.warn("",e);
	                        }
                        }
                    }
                }
                catch (IOException e)
                {
                	// An IOException while accepting closes the listening channel itself.
                	if(ssc != null)
					{
						try
						{
							ssc.close();
						}
						catch (Exception e1)
						{
                           log.warn("",e1);
						}
					}
					log.warn("",e);
                }
			}
		}
	}

    /**
     * Finishes setting up one accepted socket off the select thread. It turns off Nagle's
     * algorithm, switches the socket to non-blocking mode, creates a connection through the
     * connector attached to the listening key, and calls the onAccepted hook.
     */
    public class AcceptJob implements Runnable
    {
        SelectionKey key;
        SocketChannel socket;

        public AcceptJob(SelectionKey selectionKey,SocketChannel socket)
        {
            key = selectionKey;
            this.socket = socket;
        }

        public void run()
        {
            SocketConnection connection = null;
            try
            {
                socket.socket().setTcpNoDelay(true);
                socket.configureBlocking(false);
                SocketConnector connector = (SocketConnector) key.attachment();
                connection = connector.newConnection(socket);
                connection.onAccepted();
                // registered for reading by the selector thread
                pendingChannels.put(socket,connection);
                // The wakeup makes the select thread return and register the channel from
                // pendingChannels, because a register call here would wait while that thread is
                // blocked in select.
                selector.wakeup();
            }
            catch (IOException e)
            {
               log.error("", e);
               // Cleanup closes the connection when one was created; otherwise it closes only the
               // raw socket.
               if (connection != null)
               {
               
                   try
                   {
                       connection.close(e);
                   }
                   catch (Exception e1)
                   {
                      log.error("", e);
                   }
               }
               else if (socket != null)
               {
                       try
                       {
                           socket.close();
                       }
                       catch (IOException e1)
                       {
                          log.error("", e1);
                       }
               }
            }
        }
    }
	/**
	 * Called only from doSelect on the select thread. A connector's key carries the connector's
	 * own connection when it has one; otherwise it carries the connector itself, which AcceptJob
	 * reads back from the listening key.
	 */
	private void registerPendingConnectors() throws IOException
	{
		synchronized (mutex)
		{
			registerPendingChannels();
			SelectionKey key = null;
			SocketConnection connection = null;
			for (SocketConnector connector : pendingConnectors)
			{
				try
				{
					key = connector.getChannel().register(selector, connector.getSelectionOps());
				}
				catch (ClosedChannelException cce)
				{
					// A connector whose channel is already closed is logged and skipped. The list
					// is still cleared afterwards, so the registration is not retried.
					log.error("registerPendingConnectors: " + connector, cce);
					continue;
				}
				connection = connector.getConnection();
				if (connection != null)
					key.attach(connection);
				else
					key.attach(connector);
				log.warn("Started " + connector);
			}
			pendingConnectors.clear();
		}
	}

	private void registerPendingChannels()
	{
		// Each entry is removed in finally whether or not registration succeeded, so a channel
		// that closed before registration is logged and dropped. The ConcurrentHashMap key set
		// lets AcceptJob add entries during this walk.
		if(pendingChannels.size() > 0)
		{
			Set<SocketChannel> keys = pendingChannels.keySet();
			Iterator<SocketChannel> iter = keys.iterator();
			while(iter.hasNext())
			{
				SocketChannel sc = iter.next();
				try
				{
					SelectionKey k = sc.register(selector,SelectionKey.OP_READ);
					k.attach(pendingChannels.get(sc));
				}
				catch (ClosedChannelException e)
				{
					log.error("",e);
				}
				finally
				{
					iter.remove();
				}

			}
		}
	}

	public void setSocketClientServer()
	{
		SocketClient.setServer(this);
	}

	/**
	 * Both getters return the live lists, not copies.
	 */
	public List<SocketConnector> getPendingConnectors()
	{
		return pendingConnectors;
	}

	public List<SocketConnector> getConnectors()
	{
		return connectors;
	}

	@Override
	public boolean check()
	{
		// Reports true once the select thread has ended.
		return selectThread.getState() == Thread.State.TERMINATED;
	}

	@Override
	public String getThreadName()
	{
		return selectThread.getName();
	}



}

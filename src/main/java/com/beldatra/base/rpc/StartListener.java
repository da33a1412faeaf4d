/*
 * Finishes the RPC server's startup on each REGISTERED service event this listener receives. It
 * adds two service classes to RpcRegister, calls RpcServer.finishStart, registers the diagnostic
 * KPIs and then sends a "local.event.framework.started" event. Any exception in those steps is
 * fatal: it is logged, the thread waits two seconds, frame information is printed and the JVM
 * exits. A framework PACKAGES_REFRESHED event only calls finishStart again. Each KPI is an
 * anonymous Kpi in group "DSF" whose getKpiValue rebuilds a text snapshot of live state, such as
 * thread pools, event subscriptions, caches and socket connections, every time it is read.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.framework.FrameInformationManager;
import com.beldatra.base.framework.monitor.Kpi;
import com.beldatra.base.framework.monitor.KpiManagement;
import com.beldatra.base.rpc.mdp.IMDPHandle;
import com.beldatra.base.rpc.mdp.MDPPendingRequest;
import com.beldatra.base.rpc.mdp.SocketProtocolMDP;
import com.beldatra.base.rpc.mrb.MRBServiceManager;
import com.beldatra.base.rpc.msg.IMSGListener;
import com.beldatra.base.rpc.nio.Client;
import com.beldatra.base.rpc.nio.Clients;
import com.beldatra.base.rpc.nio.ISocketProtocol;
import com.beldatra.base.rpc.nio.SocketClientConnector;
import com.beldatra.base.rpc.nio.SocketConnection;
import com.beldatra.base.rpc.nio.SocketConnector;
import com.beldatra.base.rpc.nio.SocketServerConnector;
import com.beldatra.base.rpc.nio.ThreadPoolManager;
import com.beldatra.external.dsf.base.rpc.RpcEvent;
import com.beldatra.external.dsf.base.rpc.RpcServerPush;
import com.beldatra.external.dsf.base.rpc.em.EventClassType;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;

/**
 * Listens for both OSGi service and framework events; it keeps no state of its own beyond the
 * logger.
 */
class StartListener implements ServiceListener, FrameworkListener {

	private static Log log4j = LogFactory.getLog(StartListener.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.ServiceListener#serviceChanged(org.osgi.framework.
	 * ServiceEvent)
	 */
	@Override
	public void serviceChanged(ServiceEvent event) {
		// MODIFIED and UNREGISTERING events fall through untouched, so the startup sequence runs
		// once per REGISTERED event delivered here.
		if (ServiceEvent.REGISTERED == event.getType()) {
			try {
				// The two service classes go into RpcRegister before finishStart is called.
				RpcRegister.add(NATUtilService.class); // NAT server
				RpcRegister.add(KpiManagementService.class);
				RpcServer.getInstance().finishStart();
				// KPIs are registered only after finishStart returns, so a failing finishStart
				// skips them and the started event as well.
				registerKpis();

				// The started event is sent last, so receivers see it only after server start and
				// KPI registration have both succeeded.
				RpcEvent rpcEvent = RpcEvent
						.create("local.event.framework.started");
				rpcEvent.send();
			} catch (Exception e) {
				// Any exception from registration, finishStart, registerKpis or send reaches this
				// block and ends the process.
				log4j.error(
						"finishing start RPC Server failed, System will exit",
						e);
				try {
					// An interrupt during the two-second wait is swallowed and the exit still
					// follows.
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
				}
				FrameInformationManager.printInfo();
				// Exits the whole JVM with status -1, not just this bundle.
				System.exit(-1);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.FrameworkListener#frameworkEvent(org.osgi.framework
	 * .FrameworkEvent)
	 */
	@Override
	public void frameworkEvent(FrameworkEvent event) {
		// On a package refresh only finishStart runs again; the services, KPIs and started event
		// are not repeated.
		if (FrameworkEvent.PACKAGES_REFRESHED == event.getType()) {
			try {
				RpcServer.getInstance().finishStart();
			} catch (Exception e) {
				// The exception object is not passed to the logger, so only this fixed message is
				// recorded.
				log4j.error("packages refreshed .");
			}
		}
	}

	/**
	 * Registers every KPI under group "DSF". No value is computed here; each anonymous class reads
	 * current state when its getKpiValue is called.
	 */
	public void registerKpis() {
		KpiManagement kpimge = KpiManagement.getInstance();
		// The first pools use the two-argument constructor with type "TYPE_NUMBER_PARES" and
		// report the pool object's own getInformation text.
		kpimge.registerKpi("DSF", new Kpi("TaskThreadPool", "TYPE_NUMBER_PARES") {

			@Override
			public String getKpiValue() {
				return  ThreadPoolManager.getInstance().getTaskThreadPool().getInformation();
			}

			@Override
			public String getDescription() {
				return "DS RPC request process thread pool";
			}
		});

		kpimge.registerKpi("DSF", new Kpi("AcceptThreadPool", "TYPE_NUMBER_PARES") {

			@Override
			public String getKpiValue() {
				return  ThreadPoolManager.getInstance().getAcceptThreadPool().getInformation();
			}

			@Override
			public String getDescription() {
				return "RPC accept pool";
			}
		});

		kpimge.registerKpi("DSF", new Kpi("AssistPool", "TYPE_NUMBER_PARES") {

			@Override
			public String getKpiValue() {
				return  ThreadPoolManager.getInstance().getAssistPool().getInformation();
			}

			@Override
			public String getDescription() {
				return "Process RPC task dispatch failed";
			}
		});

		// This pool is a plain ThreadPoolExecutor, so its text comes from
		// ThreadPoolManager.getPoolInformation instead of a method on the pool.
		kpimge.registerKpi("DSF", new Kpi("EventThreadPool", "TYPE_NUMBER_PARES") {

			@Override
			public String getKpiValue() {
				ThreadPoolExecutor   threadPool= ThreadPoolManager.getInstance().getEventThreadPool();
				return  ThreadPoolManager.getInstance().getPoolInformation(threadPool);
			}

			@Override
			public String getDescription() {
				return "Process EM event and lock rpc event";
			}
		});

		// Uses the same name "EventThreadPool" as the KPI above and the one-argument constructor,
		// but reports the MRB read single-thread pool.
		kpimge.registerKpi("DSF", new Kpi("EventThreadPool") {

			@Override
			public String getKpiValue() {
				ThreadPoolExecutor   threadPool= ThreadPoolManager.getInstance().getMrbReadSingleThreadPool();
				return  ThreadPoolManager.getInstance().getPoolInformation(threadPool);
			}

			@Override
			public String getDescription() {
				return "Process data from MRB";
			}
		});

		kpimge.registerKpi("DSF", new Kpi("MrbServerTaskThreadPool", "TYPE_NUMBER_PARES") {

			@Override
			public String getKpiValue() {
				return  ThreadPoolManager.getInstance().getMrbServerTaskThreadPool().getInformation();
			}

			@Override
			public String getDescription() {
				return "Process MRB request";
			}
		});

		kpimge.registerKpi("DSF", new Kpi("MSGTaskThreadPool", "TYPE_NUMBER_PARES") {

			@Override
			public String getKpiValue() {
				return  ThreadPoolManager.getInstance().getMSGTaskThreadPool().getInformation();
			}

			@Override
			public String getDescription() {
				return "Process ASN request";
			}
		});

		// Like EventThreadPool, the read pool is a ThreadPoolExecutor formatted through
		// getPoolInformation.
		kpimge.registerKpi("DSF", new Kpi("ReadThreadPool", "TYPE_NUMBER_PARES") {

			@Override
			public String getKpiValue() {
				ThreadPoolExecutor   threadPool= ThreadPoolManager.getInstance().getReadThreadPool();
				return  ThreadPoolManager.getInstance().getPoolInformation(threadPool);
			}

			@Override
			public String getDescription() {
				return "Read data from clients, MRB, EM and so on.";
			}
		});

		kpimge.registerKpi("DSF", new Kpi("ServerPushThreadPool", "TYPE_NUMBER_PARES") {

			@Override
			public String getKpiValue() {
				ThreadPoolExecutor   threadPool= ThreadPoolManager.getInstance().getServerPushThreadPool();
				return  ThreadPoolManager.getInstance().getPoolInformation(threadPool);
			}

			@Override
			public String getDescription() {
				return "Client process serverpush event.";
			}
		});	
		
		// Published as "ReadEventThreadPool" but the pool read is ThreadPoolManager's
		// single-thread pool.
		kpimge.registerKpi("DSF", new Kpi("ReadEventThreadPool", "TYPE_NUMBER_PARES") {

			@Override
			public String getKpiValue() {
				ThreadPoolExecutor   threadPool= ThreadPoolManager.getInstance().getSingleThreadPool();
				return  ThreadPoolManager.getInstance().getPoolInformation(threadPool);
			}

			@Override
			public String getDescription() {
				return "Dispatch EM data to EventThreadPool.";
			}
		});	
		
		// Produces "type=sub;sub;|" per event class type, then a total count. Example: {A:[x,y],
		// B:[z]} gives "A=x;y;|B=z;|total subscribers: 3", with entry order set by the map
		// returned.
		kpimge.registerKpi("DSF", new Kpi("EM_Listeners") {

				@Override
				public String getKpiValue() {
					StringBuilder buffer = new StringBuilder();
					int count= 0;
					Map<EventClassType, Set<String>> subscribers = RpcEMHandler.instance
							.GetSubscribers();
					for (Map.Entry<EventClassType, Set<String>> entry : subscribers.entrySet()) {
						buffer.append(entry.getKey()).append("=");
						for (String sub: entry.getValue()) {
							buffer.append(sub+";");
							// count sums subscribers over all types, so a name subscribed to two
							// types is counted twice.
							count++;
						}
						buffer.append("|");
					}
					buffer.append("total subscribers: "+count);
					return buffer.toString();
				}

				@Override
				public String getDescription() {
					return "EM listners list.";
				}
			});
		
		// Returns "0" when no parser is registered; otherwise each parser key followed by ';',
		// e.g. keys p and q give "p;q;".
		kpimge.registerKpi("DSF", new Kpi("EM_Parsers") {

			@Override
			public String getKpiValue() {
				StringBuilder buffer = new StringBuilder();
				Map<String, RpcEvent.IEventParser> subscribers = RpcEMHandler.instance
						.getParserMap();
				if(subscribers.size()==0){
					buffer.append(0);
					return buffer.toString();
				}
				for (Map.Entry<String, RpcEvent.IEventParser> entry : subscribers.entrySet()) {
					buffer.append(entry.getKey()).append(";");
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "EM parsers.";
			}
		});
		
		// Copies the handler map's values into an array first and then reports each proxy as
		// "handlerName=eventListSize|", e.g. "h1=3|h2=0|".
		kpimge.registerKpi("DSF", new Kpi("EventHanleProxy") {

			@Override
			public String getKpiValue() {
				StringBuilder buffer = new StringBuilder();
				RpcEventHandlerProxy[] proxys = RpcEventReceiver.instance
						.getEventHandlers().values()
						.toArray(new RpcEventHandlerProxy[0]);
				if(proxys == null || proxys.length == 0){
					buffer.append(0);
					return buffer.toString();
				}
				for (int i = 0; i < proxys.length; i++) {
					buffer.append(proxys[i].getHandlerName()).append("=");
					// A proxy whose event list is null is reported with size 0.
					if(null != proxys[i].getEvenList()){
							buffer.append(proxys[i].getEvenList().size());
					}else{
						buffer.append(0);
					}
					buffer.append("|");
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "EventHanle event list size";
			}
		});
		
		
		// Shows "0" when the pending list is null or empty; otherwise each pending subscription's
		// toString separated by '|'.
		kpimge.registerKpi("DSF", new Kpi("EM_PendingSubscribers") {

			@Override
			public String getKpiValue() {
				StringBuilder buffer = new StringBuilder();
				List<RpcEventManager.PendingSubcription> pendingSubcription = RpcEventManager.instance().getPendingSubcription();
				if(pendingSubcription == null || pendingSubcription.size() == 0){
					buffer.append(0);
					return buffer.toString();
				}
				for (int i = 0; i < pendingSubcription.size(); i++) {
					buffer.append(pendingSubcription.get(i).toString());
					buffer.append("|");
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "EM Pending Subscribers which subscribe failed";
			}
		});

		// Keys by the map key rather than by getHandlerName; an empty map yields an empty string
		// instead of "0".
		kpimge.registerKpi("DSF", new Kpi("EvenHandler") {

			@Override
			public String getKpiValue() {
				StringBuilder buffer = new StringBuilder();
				Map<String, RpcEventHandlerProxy> handlers = RpcEventReceiver.instance
						.getEventHandlers();
				for (Map.Entry<String, RpcEventHandlerProxy> entry : handlers.entrySet()) {
					buffer.append(entry.getKey()).append("=");
					buffer.append(entry.getValue().getEvenList().size());
					buffer.append("|");
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "EventHanler and event list size";
			}
		});

		// Each listener set is copied to an array before formatting, giving "type=l1;l2;|" per
		// event type.
		kpimge.registerKpi("DSF", new Kpi("LocalSubscriber") {

			@Override
			public String getKpiValue() {
				StringBuilder buffer = new StringBuilder();
				Map<EventClassType, Set<String>> localSubscriber = RpcEventReceiver.instance
						.getLocalSubscriber();
				for (Map.Entry<EventClassType, Set<String>> entry : localSubscriber.entrySet()) {
					buffer.append(entry.getKey()).append("=");
					String[] listners = entry.getValue().toArray(new String[0]);
					for (int i = 0; i < listners.length; i++) {
						buffer.append(listners[i]).append(';');
					}
					buffer.append("|");
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "Local event type and listeners";			}
		});

		// Dumps the naming cache as "key=value|" pairs.
		kpimge.registerKpi("DSF", new Kpi("RpcNamingCache") {

			@Override
			public String getKpiValue() {
				StringBuilder buffer = new StringBuilder();
				Map<String, String> entrys = RpcNamingCache.instance.getNamingCache();
				for (Map.Entry<String, String> entry : entrys.entrySet()) {
					buffer.append(entry.getKey()).append("=");
					buffer.append(entry.getValue());
					buffer.append("|");
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "Rpc Naming cache content";
			}
		});

		// For each connector prints the protocol's toString, ':' and every pending request
		// followed by ','. The casts require every connector to be a SocketServerConnector whose
		// protocol is an RpcSocketProtocolTCP; otherwise a ClassCastException leaves getKpiValue.
		kpimge.registerKpi("DSF", new Kpi("TCP_PendingRequests") {

			@Override
			public String getKpiValue() {
				StringBuilder buffer  = new StringBuilder();
				Collection<SocketConnector> tcpConnections = RpcServer.getInstance()
						.getConnectorManager().getSocketConnectors();
				Iterator<SocketConnector> iterator = tcpConnections.iterator();
				while(iterator.hasNext()){
					SocketServerConnector socketConnector = (SocketServerConnector) iterator.next();
					RpcSocketProtocolTCP protocolTcp = (RpcSocketProtocolTCP) socketConnector.getProtocol();
					Map<Integer, RpcPendingRequest> entrys = protocolTcp.getRequsetPendings();
					buffer.append(protocolTcp.toString()).append(":");
					for (Map.Entry<Integer, RpcPendingRequest> entry : entrys.entrySet()) {
						buffer.append(entry.getValue()).append(',');
					}
					buffer.append("|");
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "TCP PendingRequests";			}
		});

		kpimge.registerKpi("DSF", new Kpi("TCP_ConnectionNum") {

			@Override
			public String getKpiValue() {
				StringBuilder buffer  = new StringBuilder();
				Collection<SocketConnector> tcpConnections = RpcServer.getInstance()
						.getConnectorManager().getSocketConnectors();
				Iterator<SocketConnector> iterator = tcpConnections.iterator();
				while(iterator.hasNext()){
					SocketServerConnector socketConnector = (SocketServerConnector) iterator.next();
					RpcSocketProtocolTCP protocolTcp = (RpcSocketProtocolTCP) socketConnector.getProtocol();
					Map<String, Integer> entrys = protocolTcp.getClientManeger();
					buffer.append(protocolTcp.toString()).append(":");
					for (Map.Entry<String, Integer> entry : entrys.entrySet()) {
						buffer.append(entry.getKey()).append("=").append(entry.getValue()).append(',');
					}
					buffer.append("|");
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "Connection number for one IP";			}
		});

		// Maps each context key to the handler's context path, "key=path|".
		kpimge.registerKpi("DSF", new Kpi("Web_ContextMap") {

			@Override
			public String getKpiValue() {
				StringBuilder buffer  = new StringBuilder();
				Map<String, ServletContextHandler> context = RpcServer.getInstance().getContext();
				for (Map.Entry<String, ServletContextHandler> entry: context.entrySet()) {
					buffer.append(entry.getKey()).append("=");
					buffer.append(entry.getValue().getContextPath());
					buffer.append("|");
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "Connection number for one IP";			}
		});

		// The whole value is the toString of the server push receiver.
		kpimge.registerKpi("DSF", new Kpi("Client_Serverpush") {

			
			@Override
			public String getKpiValue() {
				return RpcServerPush.getReceiver().toString();
			}

			@Override
			public String getDescription() {
				return "Client Serverpush handler";			}
		});
		
		// Reads the shared session-to-client map directly, printing "sessionId=clientId|".
		kpimge.registerKpi("DSF", new Kpi("sessionid2clientid") {

			
			@Override
			public String getKpiValue() {
				Map<Integer, Long> pairs = RpcSessionClientIDPairs.pairs;
				StringBuilder buffer = new StringBuilder();
				for (Map.Entry<Integer, Long> entry: pairs.entrySet()) {
					buffer.append(entry.getKey()).append("=");
					buffer.append(entry.getValue());
					buffer.append("|");
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "sessionid to clientid";			}
		});
		
		// Lists each handler key with the class of its IMDPHandle, not the handler's state.
		kpimge.registerKpi("DSF", new Kpi("MRB_Handlers") {

			
			@Override
			public String getKpiValue() {
				Map<Integer, IMDPHandle> hanles = MRBServiceManager.instance().getServiceHandlerMap();
				StringBuilder buffer = new StringBuilder();
				for (Map.Entry<Integer, IMDPHandle> entry: hanles.entrySet()) {
					buffer.append(entry.getKey()).append("=");
					buffer.append(entry.getValue().getClass());
					buffer.append("|");
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "MRB server handle list";			}
		});
		
		// For each key prints the class of every listener followed by ',', then the class of the
		// Set itself.
		kpimge.registerKpi("DSF", new Kpi("MSG_Handlers") {

			
			@Override
			public String getKpiValue() {
				Map<Integer,Set< IMSGListener>> hanles = MRBServiceManager.instance().getMsgListenerMap();
				StringBuilder buffer = new StringBuilder();
				for (Map.Entry<Integer, Set<IMSGListener>> entry: hanles.entrySet()) {
					buffer.append(entry.getKey()).append("=");
					Set<IMSGListener> items = entry.getValue();
					Iterator<IMSGListener> iterator = items.iterator();
					while(iterator.hasNext()){
						IMSGListener imsgListener = iterator.next();
						buffer.append(imsgListener.getClass());
						buffer.append(',');
					}
					// The set's own class is appended after its listeners, so
					// "k=ListenerA,HashSet|"-style text results if the set is a HashSet.
					buffer.append(entry.getValue().getClass());
					buffer.append("|");
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "MSG server handle list";			}
		});
		
		// Scans connectors until the first one whose protocol is a SocketProtocolMDP and prints
		// that protocol's pending request keys, each followed by ','; other protocols are skipped.
		kpimge.registerKpi("DSF", new Kpi("MRB_Request_List") {

			
			@Override
			public String getKpiValue() {
				Collection<SocketConnector> connectors = RpcServer.getInstance()
						.getConnectorManager().getSocketConnectors();
				StringBuilder buffer = new StringBuilder();
				Iterator<SocketConnector> iterator = connectors.iterator();
				while(iterator.hasNext()){
					SocketConnector socketConnector = iterator.next();
					ISocketProtocol protocol = socketConnector.getProtocol();
					if( !(protocol instanceof SocketProtocolMDP )){
						continue;
					}else{
						SocketProtocolMDP mdpProtocol = (SocketProtocolMDP)protocol;
						Map<Character, MDPPendingRequest> pendings = mdpProtocol.getRequsetPendings();
						 for (Map.Entry<Character, MDPPendingRequest> entry : pendings.entrySet()) {
							 buffer.append(entry.getKey()).append(",");
						}
						 // Stops after the first MDP protocol, so any later MDP connector is never
						 // reported; with none the result is an empty string.
						 break;
					}
					
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "MDP current request list";			}
		});
		
		// Same scan as MRB_Request_List, but prints the first MDP protocol's naming map as
		// "name=value;".
		kpimge.registerKpi("DSF", new Kpi("MRB_Naming") {

			
			@Override
			public String getKpiValue() {
				Collection<SocketConnector> connectors = RpcServer.getInstance()
						.getConnectorManager().getSocketConnectors();
				StringBuilder buffer = new StringBuilder();
				Iterator<SocketConnector> iterator = connectors.iterator();
				while(iterator.hasNext()){
					SocketConnector socketConnector = iterator.next();
					ISocketProtocol protocol = socketConnector.getProtocol();
					if( !(protocol instanceof SocketProtocolMDP )){
						continue;
					}else{
						SocketProtocolMDP mdpProtocol = (SocketProtocolMDP)protocol;
						Map<String, SocketProtocolMDP.MDPName> naming = mdpProtocol.getNaming();
						 for (Map.Entry<String, SocketProtocolMDP.MDPName> entry : naming.entrySet()) {
							 buffer.append(entry.getKey()).append("=");
							 buffer.append(entry.getValue()).append(";");
						}
						 break;
					}
					
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "MRB service name and pid map";			}
		});
		
		kpimge.registerKpi("DSF", new Kpi("TCP_Connections") {

			
			@Override
			public String getKpiValue() {
				StringBuilder buffer = new StringBuilder();
				SocketConnection[] connections = Clients.getSocketConnections();
				for (int i = 0; i < connections.length; i++) {
					SocketConnection socketConnection = connections[i];
					buffer.append(socketConnection.getClientID()).append('=');
					buffer.append(socketConnection.getRemoteAddress()).append(':');
					buffer.append(socketConnection.getRemotePort()).append('-');
					buffer.append(socketConnection.getConnectionID()).append("|");
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "clientid=RemoteAddress:RemotePort-ConnectionID";			}
		});
		
		// Each client prints its id and '-', then "address:port;" for each of its connections,
		// then '|'.
		kpimge.registerKpi("DSF", new Kpi("TCP_clients") {

			
			@Override
			public String getKpiValue() {
				StringBuilder buffer = new StringBuilder();
				Client[] clients = Clients.getClients();
				for (int i = 0; i < clients.length; i++) {
					Client client = clients[i];
					buffer.append(client.getClientID()).append('-');
					SocketConnection[] socketConnections = client.getConnections();
					for (int j = 0; j < socketConnections.length; j++) {
						SocketConnection socketConnection = socketConnections[j];
						buffer.append(socketConnection.getRemoteAddress()).append(':');
						buffer.append(socketConnection.getRemotePort()).append(';');
					
					}
					buffer.append("|");
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "TCP client information";			}
		});
		
		// Reports the current write queue size for each client connector's connection as
		// "address:port=size|".
		kpimge.registerKpi("DSF", new Kpi("WriteQueues") {

			
			@Override
			public String getKpiValue() {
				StringBuilder buffer = new StringBuilder();
				SocketClientConnector[] connectors = RpcServer.getInstance().getSocketServer().getClientConnectors();
				for (int i = 0; i < connectors.length; i++) {
					SocketClientConnector connector = connectors[i];
					buffer.append(connector.getConnection().getRemoteAddress()).append(':');
					buffer.append(connector.getConnection().getRemotePort()).append('=');
					buffer.append(connector.getConnection().getWriteQueue().size());
					buffer.append("|");
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "WriteQueue information";			}
		});
		
		// A connector whose getURI throws is skipped silently, so the list can be shorter than the
		// connector collection.
		kpimge.registerKpi("DSF", new Kpi("Connection_information") {

			
			@Override
			public String getKpiValue() {
				StringBuilder buffer = new StringBuilder();
				Collection<SocketConnector> socketConnectors = RpcServer.getInstance().getConnectorManager().getSocketConnectors();
				for (SocketConnector socketConnector : socketConnectors) {
					try{
						buffer.append(socketConnector.getURI()).append('|');
					}catch(Exception e){
					}
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "Connection information";			}
		});
		
		// Lists the URIs of the socket server's pending connectors, skipping any whose getURI
		// throws.
		kpimge.registerKpi("DSF", new Kpi("SocketServer_pending") {

			
			@Override
			public String getKpiValue() {
				StringBuilder buffer = new StringBuilder();
				List<SocketConnector> socketConnectors = RpcServer.getInstance().getSocketServer().getPendingConnectors();
				for (SocketConnector socketConnector : socketConnectors) {
					try{
						buffer.append(socketConnector.getURI()).append('|');
					}catch(Exception e){
					}
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "SocketServer pending information";			}
		});
		
		// Each connector's toString is followed by the local addresses of its connections appended
		// with no separator between them, then '|'.
		kpimge.registerKpi("DSF", new Kpi("client_connections") {

			
			@Override
			public String getKpiValue() {
				StringBuilder buffer = new StringBuilder();
				SocketClientConnector[] severConnectors = RpcServer.getInstance().getSocketServer().getClientConnectors();
				for (int i = 0; i < severConnectors.length; i++) {
					SocketConnection[] clientConnection = severConnectors[i].getConnections().toArray(new SocketConnection[0]);
					buffer.append(severConnectors[i].toString());
					for (int j = 0; j < clientConnection.length; j++) {
						SocketConnection socketConnection = clientConnection[j];
						buffer.append(socketConnection.getSocketChannel().socket().getLocalAddress());
					}
					buffer.append("|");
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "client connection information";			}
		});
		
		// Each server connector appears as "host:port; |".
		kpimge.registerKpi("DSF", new Kpi("server_connections") {

			
			@Override
			public String getKpiValue() {
				StringBuilder buffer = new StringBuilder();
				List<SocketConnector>   serverConnectors = RpcServer.getInstance().getSocketServer().getConnectors();
				for (SocketConnector socketConnector : serverConnectors) {
					buffer.append(socketConnector.getHost()).append(':');
					buffer.append(socketConnector.getPort()).append("; ");
					buffer.append("|");
				}
				return buffer.toString();
			}

			@Override
			public String getDescription() {
				return "server connection information";			}
		});
	}

}

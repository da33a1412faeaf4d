/* Stand-in for the imap.event service, outside code that can't be had here (see the class comment). */
package com.beldatra.stub.ns;

import com.beldatra.external.dsf.base.rpc.DataTable;
import com.beldatra.external.dsf.base.rpc.Rpc;
import com.beldatra.external.dsf.base.rpc.RpcContext;
import com.beldatra.external.dsf.base.rpc.RpcMessage;
import com.beldatra.external.dsf.base.rpc.RpcNaming;
import com.beldatra.external.dsf.base.rpc.RpcRequest;
import com.beldatra.external.dsf.base.rpc.em.EventClassType;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the event service "imap.event" (outside code that can't be had), registered in the
 * naming server at start. It records the sub/unsub calls of RpcEventManager (type, subscriber
 * location, subscriber tag) and delivers what is sent to /imap/event/send to the /event/recv of each
 * location subscribed to its _type ("*" matches any source or type), with a "_to" table of tags.
 */
@Rpc(name = "imap.event", export = true)
public class EventServer {
	private final Map<EventClassType, Map<String, Set<String>>> subscribers = new ConcurrentHashMap<EventClassType, Map<String, Set<String>>>();

	public void start() throws Exception {
		RpcNaming.instance().register("imap.event", this);
	}

	@Rpc(args = { "type", "loc", "target" })
	public synchronized void sub(RpcContext ctx, String type, String loc, String target) {
		subscribers.computeIfAbsent(EventClassType.createByEventType(type), k -> new ConcurrentHashMap<String, Set<String>>())
				.computeIfAbsent(loc, k -> new CopyOnWriteArraySet<String>()).add(target);
	}

	@Rpc(args = { "type", "loc", "target" })
	public synchronized void unsub(RpcContext ctx, String type, String loc, String target) {
		Map<String, Set<String>> locations = subscribers.get(EventClassType.createByEventType(type));
		if (locations != null && locations.containsKey(loc))
			locations.get(loc).remove(target);
	}

	@Rpc
	public void send(RpcContext ctx) throws Exception {
		EventClassType type = EventClassType.createByEventType(ctx.getMessage().getString("_type"));
		Map<String, DataTable> targets = new ConcurrentHashMap<String, DataTable>();
		for (EventClassType key : new EventClassType[] { type, new EventClassType(type.getSourceClass(), "*"),
				new EventClassType("*", "*"), new EventClassType("*", type.getEventType()) }) {
			Map<String, Set<String>> locations = subscribers.get(key);
			if (locations == null)
				continue;
			for (Map.Entry<String, Set<String>> e : locations.entrySet()) {
				DataTable to = targets.computeIfAbsent(e.getKey(), k -> {
					DataTable t = new DataTable("_to");
					t.setColumns("tag");
					return t;
				});
				for (String tag : e.getValue())
					to.add(tag);
			}
		}
		for (Map.Entry<String, DataTable> e : targets.entrySet()) {
			RpcMessage message = ctx.getMessage().clone();
			message.addTable(e.getValue());
			RpcRequest req = RpcRequest.create(e.getKey() + "/event/recv");
			req.setMessage(message);
			req.invokeOneway();
		}
	}
}

/* Stand-in for the naming server, outside code that can't be had here (see the class comment). */
package com.beldatra.stub.ns;

import com.beldatra.external.dsf.base.rpc.DataTable;
import com.beldatra.external.dsf.base.rpc.Rpc;
import com.beldatra.external.dsf.base.rpc.RpcContext;
import com.beldatra.external.dsf.base.rpc.RpcErrorNameNotFound;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Pattern;

/**
 * Stand-in for the naming server (imap.rpc.ns), which is outside code that can't be had. It keeps
 * the registrations in memory and answers the calls RpcNaming makes, under the RPC path /naming.
 * A default registration ("a.b.*" or "a.b") answers names below it that have no registration of
 * their own; such answers carry ignore=true, so clients don't cache them.
 */
@Rpc(name = "naming", export = true)
public class NamingServer {
	private final Map<String, String> names = new ConcurrentSkipListMap<String, String>();
	private final Map<String, String> defaults = new ConcurrentSkipListMap<String, String>();

	@Rpc(args = { "name", "value" })
	public void set(RpcContext ctx, String name, String value) {
		names.put(name, value);
	}

	@Rpc(args = { "name", "value" })
	public void setDefault(RpcContext ctx, String name, String value) {
		defaults.put(prefix(name), value);
	}

	@Rpc(args = "name")
	public void remove(RpcContext ctx, String name) {
		names.remove(name);
	}

	@Rpc(args = "name")
	public void removeDefault(RpcContext ctx, String name) {
		defaults.remove(prefix(name));
	}

	@Rpc
	public void clear(RpcContext ctx) {
		names.clear();
		defaults.clear();
	}

	@Rpc(args = { "client", "name" })
	public void get(RpcContext ctx, String client, String name) throws Exception {
		String value = names.get(name);
		boolean ignore = false;
		if (value == null) {
			String best = "";
			for (Map.Entry<String, String> e : defaults.entrySet()) {
				if ((name + '.').startsWith(e.getKey()) && e.getKey().length() >= best.length()) {
					best = e.getKey();
					value = e.getValue();
				}
			}
			ignore = true;
		}
		if (value == null)
			throw new RpcErrorNameNotFound(name);
		ctx.returnParameter("value", value);
		ctx.returnParameter("ignore", ignore);
	}

	@Rpc(args = { "client", "name" })
	public void find(RpcContext ctx, String client, String pattern) {
		Pattern p = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
		DataTable list = new DataTable("list");
		list.setColumns("name", "value");
		for (Map.Entry<String, String> e : names.entrySet()) {
			if (p.matcher(e.getKey()).matches())
				list.add(e.getKey(), e.getValue());
		}
		ctx.returnTable(list);
	}

	@Rpc(args = "name")
	public void isActive(RpcContext ctx, String name) {
		ctx.returnParameter("value", names.containsKey(name));
	}

	/** "a.b.*" and "a.b" both stand for the names below "a.b.". */
	private static String prefix(String name) {
		return name.endsWith("*") ? name.substring(0, name.length() - 1) : name + '.';
	}
}

/*
 * Exposes a KPI query over RPC under the name "naming.kpi". start and stop register and unregister
 * the instance with the naming service, but only when a naming service URL is set. getKPIs reads
 * values from the KpiManagement singleton into a four-column table and returns it through the call
 * context.
 */
package com.beldatra.base.rpc;

import com.beldatra.base.framework.monitor.Kpi;
import com.beldatra.base.framework.monitor.KpiManagement;
import com.beldatra.external.dsf.base.rpc.DataRecord;
import com.beldatra.external.dsf.base.rpc.DataTable;
import com.beldatra.external.dsf.base.rpc.Rpc;
import com.beldatra.external.dsf.base.rpc.RpcContext;
import com.beldatra.external.dsf.base.rpc.RpcNaming;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * KPIManagement demo
 */
@Rpc(export = true, name = "naming.kpi")
public class KpiManagementService {
	private static Log log = LogFactory.getLog(KpiManagementService.class);

	public void start() throws Exception {
		if (RpcNaming.getNamingServiceURL() != null)
			RpcNaming.instance().register(this);
	}

	public void stop() throws Exception {
		if (RpcNaming.getNamingServiceURL() != null)
			RpcNaming.instance().unregister(this);
	}

	@Rpc
	public void test(RpcContext ctx) throws Exception {
		log.info("demo.test()  called");

	}

	/**
	 * A single argument "*" returns every known KPI. Otherwise each requested name is looked up in
	 * order and gives one row, so ["a","b"] yields two rows with "a" and "b" in the kpi column.
	 */
	@Rpc(args = "kpis")
	public void getKPIs(RpcContext ctx, String[] kpis) throws Exception {
		DataTable kpisTable = new DataTable("kpis");
		kpisTable.setColumns("kpi", "value", "type", "description");

		if (kpis.length == 1 && kpis[0].equals("*")) {
			List<Kpi> allKpis = KpiManagement.getInstance().getAllKpi();
			for (Kpi kpi : allKpis) {
				String name = kpi.getName();
				String value = kpi.getKpiValue();
				String type = kpi.getType();
				String description = kpi.getDescription();
				// Record values must follow the column order set above: kpi, value, type,
				// description.
				kpisTable.add(new DataRecord(kpisTable, name, value, type, description));
			}
		}
		else {
			for (int i = 0; i < kpis.length; i++) {
				String name = kpis[i];
				Kpi kpi = KpiManagement.getInstance().getKpi(name);
				String value = kpi.getKpiValue();
				String type = kpi.getType();
				String description = kpi.getDescription();
				kpisTable.add(new DataRecord(kpisTable, name, value, type, description));
			}
		}

		ctx.returnTable(kpisTable);
	}
}

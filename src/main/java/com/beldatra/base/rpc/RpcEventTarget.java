/*
 * Groups rows of location and target into one _to table of target tags per location, so that a
 * sender can make one request per location. Example: rows (L1, a), (L1, b) and (L2, c) give L1
 * with tags a and b, and L2 with tag c.
 */
package com.beldatra.base.rpc;

import com.beldatra.external.dsf.base.rpc.DataRecord;
import com.beldatra.external.dsf.base.rpc.DataTable;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class RpcEventTarget implements Iterable<Map.Entry<String, DataTable>> {
    Map<String, DataTable> targets = new ConcurrentHashMap<String, DataTable>();

    RpcEventTarget(DataTable targetTable) {
        String location = null;
        String target = null;
        DataTable toTable = null;
        for (DataRecord record : targetTable) {
            // Column 0 is the location and column 1 is the target tag.
            location = record.get(0);
            target = record.get(1);

            toTable = targets.get(location);
            if (toTable != null) {
                toTable.add(target);
            } else {
                toTable = new DataTable("_to");
                toTable.setColumns("tag");
                toTable.add(target);
                targets.put(location, toTable);
            }
        }
    }

    /**
     * Iteration follows the ConcurrentHashMap's order, not the order of the rows.
     */
    public Iterator<Map.Entry<String, DataTable>> iterator() {
        return targets.entrySet().iterator();
    }
}

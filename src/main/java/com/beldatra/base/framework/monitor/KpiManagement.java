/*
 * Registry of KPIs grouped by module, with lookups and an HTML report. Module and KPI names are
 * lowercased on registration, so lookups match case-insensitively. getKpi searches across every
 * module and falls back to the shared EXCEPTION_KPI. getKpiInformation renders one module or all
 * of them as an HTML table, reading each KPI's value at report time.
 */
package com.beldatra.base.framework.monitor;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KpiManagement
{
    private static Log log = LogFactory.getLog(KpiManagement.class);
    /**
     * Module name to (KPI name to KPI); both levels are ConcurrentHashMaps, so registration can
     * proceed while lookups and reports iterate.
     */
    private Map<String, Map<String, Kpi>> kpis = new ConcurrentHashMap<String, Map<String, Kpi>>();
    public static final Kpi EXCEPTION_KPI = new ExceptionKpi();

    private KpiManagement()
    {
    }

    static KpiManagement instance = new KpiManagement();

    public synchronized static KpiManagement getInstance()
    {
        return instance;
    }

    public void registerKpi(String module, List<Kpi> kpiList)
    {
        module = module.toLowerCase();
        // putIfAbsent keeps two threads registering the same new module from replacing each
        // other's inner map; the get below then returns whichever map was stored.
        if (!kpis.containsKey(module))
        {
            kpis.putIfAbsent(module, new ConcurrentHashMap<String, Kpi>());
        }
        Map<String, Kpi> map = kpis.get(module);
        for (Kpi kpi : kpiList)
        {
            // A KPI whose lowercased name is already present in the module replaces the earlier
            // one; for example registering HitRate into module Cache stores it under cache and
            // hitrate.
            map.put(kpi.getName().toLowerCase(), kpi);
        }
    }

    public void registerKpi(String module, Kpi kpi)
    {
        List<Kpi> kpiList = new Vector<Kpi>();
        kpiList.add(kpi);
        registerKpi(module, kpiList);
    }

    public Kpi getKpi(String kpiKey)
    {
        for (Map<String, Kpi> map : kpis.values())
        {
            // Trimming and lowercasing match the stored form, so " HitRate " finds hitrate; the
            // first module holding the key wins, and if two modules share a name the choice
            // follows the map's unspecified order.
            kpiKey = kpiKey.trim().toLowerCase();
            if (map.containsKey(kpiKey))
            {
                return map.get(kpiKey);
            }
        }
        return EXCEPTION_KPI;
    }

    public List<Kpi> getAllKpi()
    {
        // Returns a new list, so callers may change it without touching the registry.
        List<Kpi> list = new Vector<Kpi>();
        for (Map<String, Kpi> map : kpis.values())
        {
            list.addAll(map.values());
        }
        return list;
    }

    public synchronized String getKpiInformation(String moduleName)
    {
        // A null module renders every module, each under its own header row.
        if (moduleName == null)
        {
            Iterator<String> names = kpis.keySet().iterator();
            StringBuffer s = new StringBuffer(
                                              "<html><table border=1 align=left  width=1000>");
            while (names.hasNext())
            {
                String name = names.next();
                s.append("<tr><td colspan=4><center><b>").append(name).append(
                                                                               "</b></center>");
                s.append("<tr>");
                s.append("<th align=left>Name</th>").append(
                                                            "<th align=left>Values</th>").append(
                                                                                                 "<th align=left>Description</th>");
                Map<String, Kpi> kpiLst = kpis.get(name);
                for (Kpi kpi : kpiLst.values())
                {
                    String value = null;
                    // A failing getKpiValue shows as Exception and a null value as NA, so one
                    // broken KPI does not stop the report.
                    try
                    {
                        value = kpi.getKpiValue();
                    } catch (Exception e)
                    {
                        value = "Exception";
                    }
                    if (value == null)
                    {
                        value = "NA";
                    }
                    s.append("<tr>");
                    s.append("<td>").append(kpi.getName()).append("<td>");
                    s.append(value).append("<td>");
                    s.append(kpi.getDescription());
                }
                s.append("<tr>");
            }
            s.append("</table></html>");
            return s.toString();
        } else
        {
            // The lookup is lowercased to match registration; an unknown or empty module gets a
            // plain message instead of a table.
            Map<String, Kpi> kpiLst = kpis.get(moduleName.toLowerCase());
            if (kpiLst == null || kpiLst.size() == 0)
            {
                return "No result for your request.";
            }
            StringBuffer s = new StringBuffer(
                                              "<html><table border=1 align=left  width=1000>");

            // The header shows moduleName as the caller passed it, not the lowercased key.
            s.append("<tr><td colspan=4><center><b>").append(moduleName).append(
                                                                                "</b></center>");
            s.append("<tr>");
            s.append("<th align=left>Name</th>").append("<th align=left>Values</th>").append(
                                                                                             "<th align=left>Description</th>");
            for (Kpi kpi : kpiLst.values())
            {
                String value = null;
                try
                {
                    value = kpi.getKpiValue();
                } catch (Exception e)
                {
                    value = "Exception";
                }
                if (value == null)
                {
                    value = "NA";
                }
                s.append("<tr>");
                s.append("<td>").append(kpi.getName()).append("<td>");
                s.append(value).append("<td>");
                s.append(kpi.getDescription());
            }
            s.append("<tr>");
            s.append("</table></html>");
            return s.toString();
        }

    }
}

/*
 * Placeholder KPI that KpiManagement.getKpi returns for an unknown key; its value is always the
 * text NULL.
 */
package com.beldatra.base.framework.monitor;

public class ExceptionKpi extends Kpi
{

    public ExceptionKpi()
    {
        this("NULL");
    }

    public ExceptionKpi(String name)
    {
        super(name);
    }

    public String getDescription()
    {
        return "Error, not found this kpi.";
    }

    public String getKpiValue()
    {
        return "NULL";
    }
}

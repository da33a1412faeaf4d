/*
 * Base type for one named monitoring value; subclasses supply the current value and a description,
 * and the type is TYPE_STRING unless the two-argument constructor or setType changes it.
 */
package com.beldatra.base.framework.monitor;

public abstract class Kpi
{
    public static final String TYPE_NUMBER_PARES = "TYPE_NUMBER_PARES";

    public static final String TYPE_STRING = "TYPE_STRING";

    private String name;

    private String type = TYPE_STRING;

    /**
     * Builds an anonymous KPI whose value and description are fixed at creation and never change
     * afterwards.
     */
    public static Kpi createKpi(final String name, final String value, final String type, final String description)
    {
        return new Kpi(name, type)
        {

            public String getDescription()
            {
                return description;
            }

            public String getKpiValue()
            {
                return value;
            }

        };
    }

    public Kpi(String name)
    {
        this.name = name;
    }

    public Kpi(String name, String type)
    {
        this.name = name;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    public abstract String getKpiValue();

    public abstract String getDescription();
}

/*
 * Abstract task that CleanManagement invokes through clean on each run.
 */
package com.beldatra.base.framework.monitor;

public abstract class Cleaner
{
    public abstract void clean();
}

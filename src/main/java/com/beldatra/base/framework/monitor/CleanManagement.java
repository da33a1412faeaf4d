/*
 * Holds a process-wide list of Cleaner tasks and runs them all, in registration order, each time
 * run is called. A cleaner registered twice runs twice, and unregistering removes one occurrence.
 */
package com.beldatra.base.framework.monitor;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CleanManagement
{
    private static Log log = LogFactory.getLog(CleanManagement.class);
    private Vector<Cleaner> cleaners = new Vector<Cleaner>();
    private static CleanManagement instance = new CleanManagement();

    private CleanManagement()
    {
    }

    void clear()
    {
        cleaners = new Vector<Cleaner>();
    }

    public static CleanManagement getInstance()
    {
        return instance;
    }

    public void registerCleaner(Cleaner cleaner)
    {
        cleaners.add(cleaner);
    }

    public void unregisterCleaner(Cleaner cleaner)
    {
        cleaners.remove(cleaner);
    }

    public void run()
    {
        for (Cleaner clean : cleaners)
        {
            // Each cleaner is isolated: its exception is logged and the loop goes on with the next
            // one.
            try
            {
                clean.clean();
            } catch (Exception e)
            {
                log.error("exception catched when Run cleaner" + clean.getClass(), e);
            }
        }
    }

}

package com.beldatra.base.framework.monitor;

import java.io.OutputStream;

/**
 * Registered with AgentManager under a module name and invoked by DataDump.
 */
public interface DataCollectAgent
{
    /**
     * Writes the collected data to the given stream and returns a result message.
     */
    String dump(OutputStream os);
}

/*
 * Keeps one process-wide registry from module names to DataCollectAgent instances, which DataDump
 * consults by name. Registering a name again replaces the earlier agent.
 */
package com.beldatra.base.framework.monitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AgentManager
{
    private Map<String,DataCollectAgent> dataAgents = new ConcurrentHashMap<String,DataCollectAgent>();

    private AgentManager()
    {
    }

    static AgentManager instance = new AgentManager();

    public static AgentManager getInstance()
    {
        return instance;
    }

    public void RegisterDataAgent(String module, DataCollectAgent agent)
    {
        dataAgents.put(module, agent);
    }
    
    public DataCollectAgent getDataCollectAgent(String agent)
    {
        return dataAgents.get(agent);
    }

    /**
     * Returns each registered name followed by a semicolon, in the map's unspecified order, or an
     * empty string when nothing is registered.
     */
    public String showAllDump()
    {
        StringBuilder sb = new StringBuilder();
        for (String dataAgent : dataAgents.keySet())
        {
            sb.append(dataAgent).append(";");
        }
        return sb.toString();
    }
}

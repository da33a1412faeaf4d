/*
 * Adds monitor commands to the Equinox OSGi console. Equinox exposes each public method whose name
 * starts with an underscore as a command, so listDump, monitorHelp and dumpData become commands
 * the user can type. Each command reads its arguments from the interpreter, passes the work to the
 * AgentManager or DataDump singleton, prints the text it gets back and returns null.
 */
package com.beldatra.base.framework;

import com.beldatra.base.framework.monitor.AgentManager;
import com.beldatra.base.framework.monitor.DataDump;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;

public class CommandProviderEx implements CommandProvider {
    private String newline = System.getProperty("line.separator");       
    private String rt = newline + "\t";
    
    public CommandProviderEx() {
    	super();
    }
  
    public Object _listDump(CommandInterpreter interpreter) {
    	AgentManager manager = AgentManager.getInstance();
    	String result = manager.showAllDump();    	
        interpreter.print(result);
        return null;
    }
    
    public Object _monitorHelp(CommandInterpreter interpreter) {
        interpreter.print(getHelp());
        return null;
    }
    
    /**
     * Expects two arguments in this order: agent name, then file name. If either is missing, the
     * help text is printed and nothing is dumped.
     */
    public Object _dumpData(CommandInterpreter interpreter) {
    	String agent = interpreter.nextArgument();
    	if (agent == null) {
    		interpreter.print(getHelp());
    		return null;
    	}
    	String filename = interpreter.nextArgument();
    	if (filename == null) {
    		interpreter.print(getHelp());
    		return null;
    	}
    	DataDump dd = DataDump.getInstance();
    	interpreter.print(dd.dump(filename, agent));
    	return null;
    }
    
    public String getHelp() {
        StringBuffer buffer = new StringBuffer();        
        buffer.append(newline + "------ Desktop Server Monitor Commamd ------" + rt );
        buffer.append("listDump - list dump item"); buffer.append(rt);
        buffer.append("dumpData agentName filename- dump data"); buffer.append(rt);
        return buffer.toString();
    }

}

package oracle.sysman.da.cli;

import java.util.Hashtable;

import oracle.sysman.da.common.ExecutionEngine;

/**
 * Runs one collection action as a DA command of the given type.
 */
public class DaCollector
{
    public String runCollection(String type, String action)
    {
        Hashtable command = new Hashtable();
        command.put("command_type", type);
        command.put("command_args", action);
        return( new ExecutionEngine().runCommand(command, "") );
    }
}

/*
 * Loads DA command definitions, either from an XML menu file or as one command built from
 * arguments, into a list of Hashtables. It runs them through ExecutionEngine and prints the output
 * either as it is or as numbered metric lines. main parses the options, calls one of the
 * setCommandXml overloads to fill the list and set the UI type, then calls runDaCommands,
 * getDaMetric or showDaCommands. These calls share the command list, the command file name and the
 * verbose flag, so a setCommandXml call must come before any run. runRemoteCommand and runSSH
 * separately run a shell command over SSH and read its output back from a file.
 */
package oracle.sysman.da.cli;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.DiagAssistMsgID;
import oracle.sysman.da.common.ExecutionEngine;
import oracle.sysman.da.common.Logger;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.security.DaSSH;
import oracle.sysman.da.security.SshException;
import oracle.sysman.da.utils.OsUtils;

import org.apache.log4j.PropertyConfigurator;

/**
 * Command line launcher that runs DA commands and returns the results in a simple to process manner.
 */
public class DaAgentCli extends Constants
{

    /**
     * Only set and read through its accessors; nothing else in this class reads it.
     */
    private boolean  recordOn        = false;
    /**
     * Holds one Hashtable per command, keyed by command_menu, command_type, command_args,
     * command_title and optionally platform_cmd. setCommandXmlList replaces the list as a whole,
     * and addToRecording appends to it.
     */
    private ArrayList commandHistory = null;
    /**
     * Passed to every engine.runCommand call. It stays "" when the command is built from
     * arguments, because that setCommandXml overload does not set it.
     */
    private String    commandXmlFile = "";
    /**
     * Package-private so that main can switch it on directly; Debug prints only while it is true.
     */
    boolean           verbose = false;

    private String oracleHome = "";

    /**
     * Static, so all instances log through the same logger.
     */
    private static final Logger logger =
                               Logger.getInstance(DaAgentCli.class);

    public DaAgentCli()
    {
        // Singleton properties object; the setCommandXml overloads and getDaMetric later write the
        // UI type into it.
        propertiesManager = PropertiesManager.getInstance();
        // Logging is configured before anything else can log, once for each instance created.
        initLogger(logger);
        commandHistory = new ArrayList();
    }

    public DaAgentCli(String oracleHome)
    {
        propertiesManager = PropertiesManager.getInstance();
        initLogger(logger);
        commandHistory = new ArrayList();
        // Same setup as the no-argument constructor, plus storing the home path, which nothing
        // else in this class reads.
        setOracle_home(oracleHome);
    }


    /**
     * Builds the path DA_HOME/config/da.properties, lets OsUtils.getPropertiesFile resolve it, and
     * hands the result to log4j. The logger parameter is not used in the body.
     */
    public void initLogger(Logger logger) {
        String logFile = "";
        StringBuffer path = new StringBuffer();
        logFile = OsUtils.getPropertiesFile( path.append(PropertiesManager.getDaHome()) //DA_HOME
                                               .append(File.separator).append("config")
                                               .append(File.separator).append("da.properties").toString());
        // log4j configuration is global to the JVM, so each new instance reconfigures logging for
        // the whole process.
        PropertyConfigurator.configure(logFile);

    }

    public void setCommandXmlFile(String cmdFile)
    {
        commandXmlFile = cmdFile;
    }
    public String getCommandXmlFile()
    {
        return( commandXmlFile );
    }

    public void setOracle_home(String oh)
    {
        oracleHome = oh;
    }
    public String getOracle_home()
    {
        return( oracleHome );
    }

    public void setRecordOn(boolean bUpd)
    {
        recordOn = bUpd;
    }
    public boolean isRecordOn()
    {
        return( recordOn );
    }

    /**
     * Stores the given list itself rather than a copy, so later runs read the caller's list.
     */
    public void setCommandXmlList(ArrayList commands)
    {
        commandHistory = commands;
    }

    public ArrayList getCommand_history()
    {
        return(commandHistory);
    }

    /**
     * Requires commandHistory to be non-null; a null list passed to setCommandXmlList makes this
     * throw NullPointerException.
     */
    public void addToRecording(Hashtable command)
    {
        commandHistory.add(command);
    }

    /**
     * Writes to standard output, not to the logger, so debug text is mixed into the printed
     * results when verbose is on.
     */
    public void Debug(String str)
    {
        if (verbose == true)
        {
            System.out.println("DEBUG> " + str);
        }
    }

    /**
     * Run one or more DA commands and return the output string buffer.
     * A null or empty cmdMatch runs every command, otherwise only the
     * commands whose command_menu equals cmdMatch are run.
     */
    public StringBuffer runDaCommands(String cmdMatch) throws CloneNotSupportedException
    {
        // Output from every executed command is appended here in list order, with nothing added
        // between entries.
        StringBuffer results = new StringBuffer();
        ExecutionEngine engine;
        ArrayList c_hist  = getCommand_history();
        boolean bMatchAll = false;
        // One engine serves the whole list.
        engine = new ExecutionEngine();

        // Both null and "" mean "run everything". Any other value is compared exactly against each
        // entry's command_menu.
        if (cmdMatch == null || "".equals(cmdMatch))
        {
            bMatchAll = true;
        }
        for ( int x=0; x < c_hist.size(); x++ )
        {
            Hashtable h = (Hashtable)c_hist.get(x);

            // Tokens are replaced before any field is read, so the values checked and run below
            // are the replaced ones.
            h  = engine.webTokenReplacements( h );
            
            // A platform_cmd value, when present, overrides command_args for this run.
            if (h.get("platform_cmd") != null)
            {
               h.put("command_args", h.get("platform_cmd")) ;
            }
            String menuCmd = (String)h.get("command_menu");
            String Title   = (String)h.get("command_title");
            String Type    = (String)h.get("command_type");
            String args    = (String)h.get("command_args");
            // The title default only matters for the debug output.
            if (Title == null) Title = "";

            Debug("### Top of runDaCommands(): " + x +")\n"
                                                 +" command_menu=" + menuCmd
                                                 + "\n  command_type=" + Type
                                                 + "\n  command_args=" + args );


            // An entry missing command_args or command_type is skipped. For example, with entries
            // A (complete), B (no type) and C (complete), A and C run.
            if (args != null && Type != null)
            {
                if (bMatchAll == true)
                {
                   Debug( "" + x + ") Running: "+ x + " command_menu=" + menuCmd + ", command_type=" + Type);
                   Debug("SOURCE: "+ Type.toLowerCase() +  "_" + menuCmd + "\n");
                   Debug("TITLE: "+ Title + "\n");
                   // The SOURCE and TITLE lines go to standard output through Debug, not into
                   // results.
                   results.append( engine.runCommand(h, getCommandXmlFile()) );
                }
                else if ( cmdMatch.equals(menuCmd) )
                {
                   // String equality against command_menu, so an entry with a null command_menu
                   // never matches a non-empty cmdMatch.
                   Debug( "" + x + ") Running: "+ x + " command_menu=" + menuCmd + ", command_type=" + Type);
                   results.append( engine.runCommand(h, getCommandXmlFile()) );
                }

            }
            else
            {
                continue;
            }

        }

        // Used only for the debug count. Splitting on whitespace means it counts words, not lines.
        String[] lines = results.toString().split( "\\s+" );
        Debug("LINES: " + lines.length );

        return( results );
    }


    /**
      * Run the DA commands matching cmdMatch and return their output as
      * numbered metric lines of the form em_result=source|n|line.
      * A line starting with "SOURCE: " sets the source for the lines after it.
      * Blank lines are skipped unless show_blank_lines is set.
     */
    public StringBuffer getDaMetric(String cmdMatch, boolean show_blank_lines) throws CloneNotSupportedException
    {
        StringBuffer results = new StringBuffer();
        StringBuffer output;
        int x=1;
        int count = 1;
        String line;
        String[] lines;
        String em_result = "";
        String source_tag = "em_result";
        
        // The UI type is set to "metric" before the run, overriding the "batch" value set by
        // setCommandXml.
        propertiesManager.setUI_TYPE("metric");
        // null is turned into "", so both values run every loaded command.
        if (cmdMatch != null)
        {
            output = runDaCommands(cmdMatch);
        }
        else
        {
            output = runDaCommands("");
        }

        boolean bSkipBlank = true;
        // Splits on LF or CRLF, so output from either line-ending convention gives the same lines.
        lines = output.toString().split("\\r?\\n");
        if (show_blank_lines)
        {
            bSkipBlank = false;
        }

       Debug("getDaMetric() LINES: " + lines.length + " parsed by split \\n and \\r\\n ");
       // The loop starts at index 1, so the first line of the command output is neither emitted
       // nor read as a SOURCE marker.
       for ( x=1; x < lines.length; x++ )
       {
           line = lines[x];
           // A SOURCE line switches the source for the lines after it and is not counted. For
           // example, lines ["x", "SOURCE: s1", "a", "", "b"] give em_result=s1|1|a and
           // em_result=s1|2|b when blanks are skipped, and s1|2| and s1|3|b when they are shown.
           if (line.startsWith("SOURCE: "))
           {
               // replace removes every occurrence of the marker, not just the leading one.
               em_result = line.replace("SOURCE: ","");
           }
           //skip blank lines unless they are to be shown
           else if (bSkipBlank == false || line.length() != 0)
           {
               Debug(source_tag +"="+ em_result +"|"+ count +"|"+ line );
               results.append( source_tag +"="+ em_result +"|"+ count +"|"+ line +"\n" );
               // The counter goes up only for emitted lines and keeps running across source
               // changes, so numbers are unique within one call.
               count++;
           }

       }
       return( results );
    }

    
    public void showDaCommands()
    {
        //print the loaded commands to the console
        ArrayList c_hist = getCommand_history();
        // Reads the field directly; it is the same list as c_hist.
        System.out.println("DA Command Count: " + commandHistory.size());

        for ( int x=0; x < c_hist.size(); x++ )
        {
            Hashtable h = (Hashtable)c_hist.get(x);
            String menuCmd = (String)h.get("command_menu");
            String Type    = (String)h.get("command_type");
            String args    = (String)h.get("command_args");

            // Printed indexes start at 0, matching positions in the command list.
            System.out.println( "\n"+ x + ") command_menu=" + menuCmd + ", command_type=" + Type + ", command_args=" + args );

        }
    }


    /**
     * The short usage text is always printed; bVerbose adds an example XML command file and the
     * list of command types.
     */
    public void help(boolean bVerbose)
    {
        System.out.println("DA Metrics and Agent Support \n\n"
        + "Usage: java -DORACLE_HOME=path DaAgentCli options [-?|-h|-v] \n"
        + "         options:\n         "
        + "-metric_xml_file [-skip_blank_lines] da_command_def.xml\n         "
        + "-menu_xml_file   [-skip_blank_lines] -command_menu_match name\n         "
        + "-da_agent da_command_def.xml\n\n"
        + "Other Non-required Options: \n         "
        + "-?|-help - Basic help, add -v for details \n         "
        + "-v -verbose mode shows more details\n\n"
        + "Examples:\n"
        + "  java DaAgentCli -metric ./menus/host.metric.rda.memory.xml\n"
        + "  or \n"
        + "  java DaAgentCli -menu 11 -title Rda_Disk -type Rda \\ \n"
        + "                  -args \"run_module=OS file_output=RDA_OS_disk_info.txt \\ \n"
+ " view_existing_output=true\" \n"
        + "  java DaAgentCli -da_agent ./menus/host.metric.rda.memory.xml\n"
        + "  java DaAgentCli -menu_xml_file ./menus/menu.xml \\ \n"
        + "                  -command_menu_match element_value [-skip_blank_lines]\n"
        + "  java DaAgentCli -help\n"

        );

        // Printed only in verbose help, after the usage text.
        String helpDetails = "\n\n"
 + "Example: ./menus/host.metric.rda.memory.xml <?xml version=\"1.0\" encoding=\"windows-1252\" ?>\n"
 + "<menus>\n"
 + "  <commands>\n"
 + "  \n"
 + "    <command>\n"
 + "    <command_menu >102</command_menu>\n"
 + "    <command_title>RDA Memory</command_title>       \n"
 + "    <command_type>Rda</command_type>\n"
 + "    <command_args>run_module=OS file_output=RDA_OS_memory_info.txt view_existing_output=true</command_args>    \n"
 + "   </command>\n"
 + "  \n"
 + "  </commands>\n"
 + "</menus>\n"
 + "NOTE: The valid DA command_type: Adr,Ocm,Rda,Os,Sqlplus,SSH\n"
 + "      Please reivew DA Getting Started guild to learn more about\n"
 + "      the valid command_args for DAs supported command_types.\n"
 ;
        if (bVerbose)
        {
            System.out.println(helpDetails);
        }

    }



    /**
     * Parses the file through DaCliMenuObj and replaces the whole command list with its commands.
     * It also records the file name, which runDaCommands passes to the engine.
     */
    public void setCommandXml(String cmdFile)
    {

        setCommandXmlFile(cmdFile);

        //get menus
        DaCliMenuObj menu = new DaCliMenuObj();


        menu.setupMenuFile(cmdFile);

        //get command history list for both refresh and startup
        setCommandXmlList( menu.getCommands() );
        // Marks the run as batch; getDaMetric later overrides this with "metric".
        propertiesManager.setUI_TYPE("batch");

    }

    /**
     * Builds a one-entry list from the given fields. The command file name is left as it was, ""
     * for a new instance.
     */
    public void setCommandXml(String menu, String title, String type, String args)
    {

        //setup a single command menu array
        ArrayList a_menu = new ArrayList();
        Hashtable h = new Hashtable();
        h.put("command_menu", menu);
        h.put("command_type", type);
        h.put("command_args", args);
        h.put("command_title", title);
        a_menu.add(h);

        //get command history list for both refresh and startup
        setCommandXmlList( a_menu );
        propertiesManager.setUI_TYPE("batch");
        
    }

    /**
     * Loads the file like the one-argument overload but keeps only the entry that getCommand
     * returns for the title, so the list always has exactly one element.
     */
    public void setCommandXml(String cmdFile, String title)
    {
        setCommandXmlFile(cmdFile);

        //get menus
        DaCliMenuObj menu = new DaCliMenuObj();

        menu.setupMenuFile(cmdFile);

        //get menu by title
        ArrayList a_menu = new ArrayList();
        a_menu.add( menu.getCommand(title) );

        //get command history list for both refresh and startup
        setCommandXmlList( a_menu );
        propertiesManager.setUI_TYPE("batch");
        
    }
    /**
     * The command's output is written to the file named by out on the remote run, then read back.
     * SSH and I/O errors are logged rather than thrown, and their message is returned in place of
     * the file's contents.
     */
    public StringBuffer runSSH( String user, String pass, String host, String cmd, String out )
    {
        StringBuffer results = new StringBuffer();
        try
        {
            DaSSH  daSSH   = new DaSSH (user, pass, host);
            daSSH.executeSshCommand(host, cmd, out);
        }
        catch (SshException e)
        {
            // Only the first stack frame's method name is logged, not the full trace.
            logger.error(DiagAssistMsgID.ERROR,
                         new Object[] {"ERROR During SSH Connect: " + e.getMessage()
                                             + " with stack: "
                                             + e.getStackTrace()[0].getMethodName()});
            return( results.append("\nERROR During SSH Connect: " + e.getMessage() + "\n") );
        }
        catch (IOException e)
        {
            logger.error(DiagAssistMsgID.ERROR,
                         new Object[] {"ERROR Writing to File: " + e.getMessage()
                                             + " with stack: "
                                             + e.getStackTrace()[0].getMethodName()});
            return( results.append("\nERROR Writing to File: " + e.getMessage() + "\n") );
        }

        //read the command output back from the output file
        String contents = OsUtils.readFile(out);
 
        // A newline is put before the file contents.
        results.append("\n" + contents);

        return( results );
        
    }
    /**
     * Runs the command without environment exports.
     */
    public StringBuffer runRemoteCommand(String host, String command)
    {
        return( runRemoteCommand( host, command, null) );
    }
    /**
     * Uses fixed credentials and always writes the output to last_ssh_out.txt, relative to the
     * working directory, so each call overwrites the previous output.
     */
    public StringBuffer runRemoteCommand(String host, String command, String[] env)
    {
        String user = "oracle"; //user name
        String pass = "PASSWORD_PLACEHOLDER"; //password
        String out  = "last_ssh_out.txt";

        if (env != null)
        {
            Debug("runRemoteCommand() with env[] array size: " + env.length  );
        }
        else
        {
            Debug("runRemoteCommand() error because env[] is null "  );
        }
        // prefix the command with an export for each env entry
        if (env != null)
        {
            // Each entry is prepended, so the last entry ends up first. For example, env {"A=1",
            // "B=2"} with command "ls" gives "export B=2; export A=1; ls".
            for (int idx = 0; idx < env.length; idx++)
            {
                Debug("ADDING: " + env[idx]);
                command = "export "+ env[idx] +"; " + command ;
            }
            Debug("FINAL COMMAND: " + command);
        } 
        return( runSSH( user, pass, host, command, out ) );
    }

    /**
     * Command line entry point: parses the options described in help()
     * and runs or shows the selected DA commands.
     */
    public static void main(String[] args) throws CloneNotSupportedException
    {
        // The constructor configures logging before any argument is parsed.
        DaAgentCli da = new DaAgentCli();
        String cmdMenu    = "";
        String cmdTitle   = "";
        String cmdType    = "";
        String cmdArgs    = "";
        String cmd_mode   = "";
        String collection_file_def = "";
        String command_menu_match = "";
        String customArgs = "";
        String AGENT_MODE = "";

        boolean verbose   = false;
        boolean skip_blank = false;
        boolean helpOn    = false;
        boolean collectOn = false;
        boolean adHocOn   = false;
        boolean menuOn    = false;

        //set to true to run the built-in test settings
        boolean testMode  = false;

        // [TEST Settings]
        if (testMode)
        {
            // These names are local to this block; AGENT_MODE is what the branches below compare
            // against.
            String EM_METRIC_TEST        = "EM_METRIC_TEST";
            String RUN_DA_COMMAND        = "RUN_DA_COMMAND";
            String SHOW_DA_COMMAND_ONLY  = "SHOW_DA_COMMAND_ONLY";
            String RUN_DA_METRIC         = "RUN_DA_METRIC";
            String RUN_DA_BATCH          = "RUN_DA_BATCH";

            AGENT_MODE = "";
        }

        // Each test branch loads a menu file, acts on it, and ends the JVM with status 0.
        if (testMode && AGENT_MODE.equals("SHOW_DA_COMMAND_ONLY"))
        {
          String metric_xml_file = "./menus/host.metric.rda.disk.xml";
          metric_xml_file = "./menus/host.metric.da.batch.xml";
          da.setCommandXml(metric_xml_file);
          da.showDaCommands();

          System.exit(0);
        }

        if (testMode && AGENT_MODE.equals("RUN_DA_BATCH"))
        {
          String metric_xml_file = "./menus/host.metric.rda.disk.xml";
          metric_xml_file = "./menus/host.metric.da.batch.xml";
          da.setCommandXml(metric_xml_file);
          StringBuffer daMsg = da.runDaCommands("");
          System.out.println("<HTML><PRE>\n" + daMsg.toString() + "\n</PRE></HTML>");

          System.exit(0);
        }

        if (testMode && AGENT_MODE.equals("RUN_DA_METRIC"))
        {
          String metric_xml_file = "./menus/host.metric.da.batch.xml";
                 metric_xml_file = "./menus/host.metric.ocm.status.xml";
                 metric_xml_file = "./menus/host.metric.rda.disk.xml";
          da.setCommandXml(metric_xml_file);
          System.out.println(da.getDaMetric("",true));
          
          System.exit(0);
        }

        String metric_file_def    = "";
        // In test mode the real command line is replaced by one of the prepared arrays; the last
        // assignment to args decides which.
        if (testMode)
        {
                   metric_file_def    = "./menus/host.metric.rda.disk.xml";

                   String ocm_file_def = "./menus/host.metric.ocm.status.xml";
                   String da_file_def  = "./menus/host.metric.da.batch.xml";

            String[] arg1 = { "-h","-v"};
            String[] arg1d = { "-da_agent", da_file_def  };

            String[] arg2a = { "-show_command_file", da_file_def  };

            String[] arg2 = { "-command_menu", "102", "-command_title", "Test_OS", "-command_type", "OS",
                              "-command_args","DIR %ORACLE_HOME%\\rda\\"};

            String[] arg2b = { "-da_agent", da_file_def  };

            String[] arg2c = { "-command_menu", "102",
                               "-command_title", "Rda_disk_Details_Test",
                               "-command_type", "Rda",
                               "-command_args", "run_module=OS file_output=RDA_OS_disk_info.txt view_existing_output=true"};


            String[] arg3c = { "-da_agent", "./menus/host.metric.rda.collect.xml" };

            metric_file_def    = "./menus/host.metric.rda.disk.xml";
            String[] arg3 = { "-metric_xml_file",  metric_file_def, "-show_blank_lines" };

            String[] arg5 = { "-menu_xml_file",    "./menus/qa_menus.xml",
                              "-command_menu_match", "rda_101" };

            String[] arg6 = { "-menu_xml_file", "./menus/exadata.xml",
                              "-command_menu_match", "rda_394" };

            // Only this array is parsed; the other arrays are built but not used.
            args = arg6;

        }
        else if (args.length == 0)
        {
            // With no arguments, the short usage is printed and the process exits with status 0.
            da.help(false);
            System.exit(0);
        }

        int x;
        // Most options match by prefix, so the order of the tests matters. "-menu_xml_file" is
        // tested before "-menu", "-command_menu_match" before the "-command_menu" prefix, and
        // "-metric" also matches "-metric_xml_file". An option that expects a value but is last on
        // the line throws ArrayIndexOutOfBoundsException.
        for ( x=0; x < args.length; x++)
        {
           // Only arguments after -v are echoed, because verbose starts false.
           if (verbose)
           {
               System.out.println("Setting args["+x+"]: " + args[x]);
           }
           if (args[x].startsWith("-?") || args[x].startsWith("-h") || args[x].startsWith("-help"))
           {
               helpOn = true;
           }
           else if (args[x].startsWith("-skip_blank_lines" ))
           {
               // Only stored here; its opposite is later passed to getDaMetric for the metric and
               // ad hoc modes.
               skip_blank = true;
           }
           else if (args[x].startsWith("-show_command_file" ))
           {
               // Selects the listing mode, which shows the file's commands without running them.
               cmd_mode = "menu_show";
               x++;
               metric_file_def = args[x].trim();
           }
           else if (args[x].startsWith("-menu_xml_file" ))
           {
               menuOn = true;
               x++;
               // trim removes surrounding spaces from the file path.
               collection_file_def = args[x].trim();
               if (verbose)
               {
                  System.out.println("SETUP: menu_xml_file file: " + collection_file_def );
               }
           }
           else if (args[x].equals("-command_menu_match" ))
           {
               x++;
               // An empty match later makes runDaCommands run every command in the menu file.
               command_menu_match = args[x];
           }
           else if (args[x].startsWith("-metric"))
           {
               collectOn = true;
               x++;
               metric_file_def = args[x].trim();
               if (verbose)
               {
                  System.out.println("SETUP: collect_metric file: " + metric_file_def );
               }
           }
           else if (args[x].startsWith("-da_agent"))
           {
               // Same file handling as -metric, but the output is printed as it is rather than as
               // metric lines.
               adHocOn = true;
               x++;
               metric_file_def = args[x].trim();
               if (verbose)
               {
                  System.out.println("SETUP: collect_metric file: " + metric_file_def );
               }
           }
           else if (args[x].equals("-menu") || args[x].startsWith("-command_menu"))
           {
               x++;
               cmdMenu = args[x];
           }
           else if (args[x].equals("-title") || args[x].startsWith("-command_title"))
           {
               x++;
               cmdTitle = args[x];
           }
           else if (args[x].equals("-type") || args[x].startsWith("-command_type"))
           {
               x++;
               cmdType = args[x];
           }
           // Use -command_args to properly set.
           else if (args[x].equals("-args") || args[x].startsWith("-command_args"))
           {
               x++;
               cmdArgs = args[x];
           }
           // collects all remaining arguments
           else if (args[x].startsWith("-custom"))
           {
               // Swallows every remaining argument, so options after -custom are not parsed.
               // customArgs appears only in the verbose messages.
               customArgs= "custom " + args[x];
               x++;
               for (; x < args.length; x++)
               {
                  customArgs += " "+ args[x];
               }
           }
           else if (args[x].startsWith("-v"))
           {
               verbose = true;
               // Both the local flag and the instance flag are set, so Debug output inside the run
               // methods turns on as well.
               da.verbose = true;
           }
        }

        StringBuffer daMsg;
        // Only the first mode that applies runs, in this order: metric file, da_agent file,
        // command listing, a command built from arguments, a menu match, then help.
        if (collectOn)
        {
            if (verbose)
            {
                System.out.println("main() ... da.getDaMetric( " + customArgs + " ): " + metric_file_def);
            }

            da.setCommandXml(metric_file_def);

            // Every loaded command is run and the output is reformatted as numbered metric lines.
            daMsg = da.getDaMetric("", !skip_blank);

            System.out.println( daMsg.toString() );

        }
        else if (adHocOn)
        {
            if (verbose)
            {
                System.out.println("main() ... da.runDaCommands( " + customArgs + " ): " + metric_file_def );
            }
            da.setCommandXml(metric_file_def);
            // Every command in the file is run and the output is printed as it is.
            daMsg = da.runDaCommands( "" );
            System.out.println( daMsg.toString() );
        }
        else if (cmd_mode.startsWith("menu_show"))
        {
            // Lists the commands of the file given to -show_command_file.
            da.setCommandXml(metric_file_def);
            da.showDaCommands();

        }
        else if (!"".equals(cmdMenu) && !"".equals(cmdTitle) && !"".equals(cmdType) && !"".equals(cmdArgs))
        {
          // Requires all four of menu, title, type and args to be non-empty; with any one missing,
          // the menu or help branches are tried instead.
          da.setCommandXml(cmdMenu, cmdTitle, cmdType, cmdArgs);
          daMsg = da.getDaMetric("", !skip_blank );
          System.out.println( daMsg.toString() );

        }
        else if  (menuOn)
        {
            System.out.println( "Collection file: " + collection_file_def + ", command_menu: " + command_menu_match );
            da.setCommandXml(collection_file_def);
            // Only entries whose command_menu equals the match run; incomplete entries are skipped.
            daMsg = da.runDaCommands( command_menu_match );
            System.out.println( daMsg.toString() );
        }
        else if (helpOn && verbose)
        {
            // -h together with -v gives the detailed help.
            da.help(true);
        }
        else if (helpOn)
        {
            da.help(false);
        }
        else
        {
            // Reached when arguments were given but none selected a mode, for example only -v or
            // -skip_blank_lines.
            System.out.println("WARNING: Invalid Command Argument: (see help use: -h(elp) )\n" );
        }

    }
}

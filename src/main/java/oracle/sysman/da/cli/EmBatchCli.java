/*
 * Runs a single command from a DA menu XML file, with its inputs taken from key=value lines. main
 * parses many flags, but only -s leads to work: readAndLoadProperties copies standard-input lines
 * into the session wallet of the shared propertiesManager. The ARGSLIST wallet entry then names
 * the action, menu file and command, and runDaCommands loads that command from menus/, applies
 * token replacement and hands it to an ExecutionEngine. loadProperties fills the same wallet from
 * a file instead. The shared propertiesManager is assigned in each constructor, so an instance
 * must exist before any static use of it, which is why main builds one first.
 */
package oracle.sysman.da.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.ExecutionEngine;
import oracle.sysman.da.common.Logger;
import oracle.sysman.da.model.DaCliMenuObj;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.StringUtils;

import org.apache.log4j.PropertyConfigurator;

/*
 * Batch runner for DA menu commands. Command inputs are read as key=value lines;
 * a leading "INPUT." on a key is stripped before the value goes into the session wallet.
 */
public class EmBatchCli extends Constants{

	private static final Logger logger = Logger.getInstance(DaAgentCli.class);
	/**
	 * Debug prints only while this is true; it starts false.
	 */
	boolean debugEnabled = false;
	private ArrayList  entries                      = null;
	private DateFormat dateFormat      = new SimpleDateFormat( "MM-dd-yy HH:mm:ss" );

	/**
	 * Writes to standard output with a DEBUG> prefix, not to the log4j configuration, and only
	 * when debugEnabled is set.
	 */
	public void Debug(String arg) {
		if (debugEnabled) {
			System.out.println("DEBUG> " + arg);
		}
	}

	/**
	 * Configures log4j from <DA home>/config/da.properties, with the path passed through
	 * OsUtils.getPropertiesFile before PropertyConfigurator reads it.
	 */
	public void initLogger(Logger logger) {

		// Logger directory and log files
		StringBuffer  logConfigFile = new StringBuffer();
		logConfigFile.append(EmBatchCli.propertiesManager.getDaHome()).append(File.separator)
				.append("config").append(File.separator).append("da.properties");
		PropertyConfigurator.configure( OsUtils.getPropertiesFile(logConfigFile.toString()));
	}

	/**
	 * Appends to the log buffer only when enabled.
	 * @param previousLog StringBuffer  
	 * @param newAddition String
	 * @return the log buffer
	 */
	public StringBuffer addLog(boolean enabled, StringBuffer previousLog, String newAddition )
	{
		if ( enabled )
		{
			previousLog.append(newAddition);
		}
		// The same buffer is returned, so calls can be chained or nested; when disabled it comes
		// back unchanged.
		return previousLog;
	}

	/**
	 * The args string is not read. Both constructors set the inherited static propertiesManager
	 * from PropertiesManager.getInstance() and set up logging, so one of them must run before
	 * static code such as main reads the wallet.
	 */
	public EmBatchCli (String args) {
		propertiesManager  = PropertiesManager.getInstance();
		setupLogger(logger);
		entries = new ArrayList();
	}

	/**
	 * Same setup as the String constructor; main uses this one.
	 */
	public EmBatchCli () {
		propertiesManager  = PropertiesManager.getInstance();
		setupLogger(logger);

		entries = new ArrayList();
	}

	public void help () 
	{
		// Prints usage text only; main reaches it for an empty argument list and for -?, -h or
		// -help when -s is absent.
		System.out.println("DA Menu XML File Batch Support Using csv files \n" +
				"\n" +
				"USAGE: java EmBatchCli {OPTIONS} [-?|-h|-v] \n"+
				"                                -s [tream_inputs] \n" +
				"            -c menu.xml command_name -p or -s (for inputs)\n\n" +
				"Non-required Options: \n" +
				"            -?|-help         - Basic help, add -v for details \n" +
				"            -v               - verbose mode shows more details\n" +
				"            -logs            - logs full results to run_csv.log \n" +
				"            -filter_commands [arg] - limits to matching commands\n" +
				"\n\n" +
				"EXAMPLES:\n" +
				"  java EmBatchCli -s (requires stream inputs_prompts)\n" +
				"  java EmBatchCli -help\n");
	}

	/*
	 * Loads key=value lines from a properties file into the session wallet.
	 * Returns true only if the file was readable and at least one value was loaded.
	 */
	public boolean loadProperties(String propFile, boolean streamProcess)
	{	
		// Counts wallet entries added; a readable file whose lines all fail the checks still
		// yields false.
		int foundParsedValidValues = 0;
		int validFile = 1;
		// A missing or unreadable file skips parsing entirely and makes the method return false.
		if (!(new File(propFile)).canRead()) {
			validFile = 0;
		} else {
			ArrayList  lines = OsUtils.readFileLines(propFile);
			String key = "";				
			String params = "";
			for (int i = 0; i < lines.size(); i++)
			{
				String aline = (String) lines.get(i);				
				// The '=' must sit at index 2 or later, so one-character keys are skipped, e.g.
				// "a=1" has '=' at index 1 and is ignored while "ab=1" is loaded; empty lines are
				// skipped too.
				if (StringUtils.notEmpty(aline) && aline.indexOf("=") > 1) {

					String stream[] = OsUtils.SplitData(aline,"=");
					key = stream[0];
					// Only a leading "INPUT." is removed, e.g. "INPUT.X" becomes "X".
					key = key.replaceFirst("^INPUT\\.","");
					// An entry is added only when SplitData returns more than one piece.
					if (key != null && stream.length > 1) {
						// The value is everything after the first separator, e.g. "k=a=b" gives "a=b".
						params = aline.substring(aline.indexOf("=") + 1);
						propertiesManager.addToSessionWallet(key, params);
						foundParsedValidValues++;
						// The echo prints stream[0], the key as written in the file, so an INPUT.
						// prefix still shows here although the wallet key lacks it.
						if(streamProcess) {
							System.out.println("Adding to Session: " + stream[0]
									+ "=" + params);
						}
					}
				}
			}
		}
		return (validFile != 0 && foundParsedValidValues > 0 );
	}


	/*
	 * Reads key=value lines from standard input into the session wallet until an empty line
	 * or end of input, e.g.
	 * echo -e "pass=one\npass2=two\n" | java oracle.sysman.da.cli.EmBatchCli -s
	 */
	public boolean readAndLoadProperties( boolean verbose)
	{

		// Counts loaded entries; it alone decides the return value.
		int foundParsedValidValues = 0;
		String key = "";				
		String params = "";
		int line_number = 0;
		String aline = "start";
		BufferedReader inputStream = new BufferedReader(new InputStreamReader(System.in));
		try
		{
			// Each pass reads one line; line_number counts reads from 1 and labels the echo
			// output, e.g. the third line read prints "3] A) ...".
			do {
				line_number++;
				try
				{
					aline = inputStream.readLine();
				}
				catch (IOException e)
				{
					System.out.println("Exception on readLine : "+ e.toString());
				}
				// The same key rules as loadProperties apply: the '=' must be at index 2 or later,
				// and a leading "INPUT." is removed.
				if (StringUtils.notEmpty(aline) && aline.indexOf("=") > 1) {

					// Only process the changes if there is valid content
					if (StringUtils.notEmpty(aline) && aline.indexOf("=") > 1) {

						String stream[] = OsUtils.SplitData(aline,"=");
						key = stream[0];
						key = key.replaceFirst("^INPUT\\.","");
						if (key != null && stream.length > 1) {
							params = aline.substring(aline.indexOf("=") + 1);
							propertiesManager.addToSessionWallet(key, params);
							// Every loaded pair is echoed, whatever the verbose argument, with ^
							// around the pair so leading or trailing spaces in the value stay
							// visible.
							System.out.println(line_number + "] A) Parsed and loaded: ^" +
									key + "=" + params + "^");
							foundParsedValidValues++;
						}
					} 
				} else if (StringUtils.notEmpty(aline)){
					System.out.println(line_number + " B) EMPTY OR NULL LINE, SHOULD EXIT: " + line_number);
				}
			} while(StringUtils.notEmpty(aline));
		}catch (java.lang.NullPointerException e) { e.printStackTrace();}

		// True tells the caller that at least one pair reached the wallet.
		return (foundParsedValidValues > 0);
	}

	/**
	 * Loads one command by name from the given file under menus/, runs it through ExecutionEngine
	 * and returns its output, or an empty buffer when the command lacks a command_type or
	 * command_args entry.
	 */
	public StringBuffer runDaCommands ( String da_menu_file, String command)
			throws CloneNotSupportedException
			{
		StringBuffer daCommandResult = new StringBuffer();
		int requiredArgCount = 1;
		String menuFileName
		= "menus" + Constants.FS + da_menu_file;

		// The UI type is set on the shared propertiesManager before the menu is loaded and the
		// command is run.
		propertiesManager.setUI_TYPE("em_swb");

		DaCliMenuObj daCliMenuObj = new
				DaCliMenuObj(menuFileName);

		// The command's entries come back as a Hashtable; this same table, after token
		// replacement, is what runs, while daCommandObj serves only the prompt display below.
		Hashtable cmd = daCliMenuObj.getCommand(command);
		DaCliMenuObj.Command daCommandObj
		= daCliMenuObj.createCommandObj(cmd);

		// Only the prompt stored under key "1" is printed, and only when the command has prompts;
		// its text is shown, not asked for.
		if (daCommandObj.getPromptObj() != null
				&& daCommandObj.getPromptObj().size() > 0) {
			DaCliMenuObj.Prompt pobj = (DaCliMenuObj.Prompt)
					daCommandObj.getPromptObj().get("1");
			System.out.println("PROMPTS: " + pobj.getPrompt_text());
		}

		ExecutionEngine engine = new ExecutionEngine();

		int foundCommandCounter = 0;
		if ( command == null || "".equals(command) )
		{
			foundCommandCounter = 1;
		}			

		// Tokens are replaced before any entry is read below, so the fields, the platform_cmd swap
		// and the run all use replaced values.
		cmd = engine.webTokenReplacements(cmd);

		// a platform specific command replaces the generic arguments
		if ((cmd.get("platform_cmd")) != null) {
			cmd.put("command_args", cmd.get("platform_cmd"));
		}

		String command_menu =          (String) cmd.get("command_menu");
		String command_title =         (String) cmd.get("command_title");
		String command_type =          (String) cmd.get("command_type");
		String command_args =          (String) cmd.get("command_args");

		// Both command_args and command_type must be present; otherwise nothing runs and the empty
		// buffer is returned. A missing title becomes the empty string.
		if (  command_args != null &&  command_type != null)
		{
			if ( command_title == null) command_title = "";
			Debug(requiredArgCount + ") Running: " + requiredArgCount
					+ " command_menu=" + command_menu
					+ ", command_type=" + command_type
					);

			daCommandResult.append( engine.runCommand(cmd, menuFileName));

			// The result is split on runs of whitespace, so the debug count is of tokens, e.g. "a
			// b\nc" gives 3.
			String[] analyzeAllLines = daCommandResult.toString().split("\\s+");
			Debug("LINES: " + analyzeAllLines.length);
		}
		return daCommandResult;		
			}


	/**
         * @param args String[]
         * @throws CloneNotSupportedException
         */

        public static void main( String[] args) throws CloneNotSupportedException {
                // Built first so its constructor sets the shared propertiesManager that the -s
                // path reads from.
                EmBatchCli batchCli = new EmBatchCli();

                boolean forceLocalTest = false;
                boolean verbose = false;
                boolean needHelp = false;
                int commands_are_filtered = 0;
                int no_command_entered = 0;
                int show_full_logs_to_stdout = 0;
                boolean commandSpecified = false;
                boolean handleCount = true;
                boolean specifyPropertiesFile = false;
                boolean startup_prompts = false;
                String command_name = "";
                String fileName = "";
                String menuFile = "";
                String input_file = "";
                String filter_commands = "";
                String unprocessedArgs = "";

                // With forceLocalTest set, the real arguments are replaced by the fixed list
                // below; it is false here, so an empty command line prints help and exits with
                // status 0.
                if (forceLocalTest) {
                String testCaseSet[][]  = new String[][] 
                        {{"-h","-v"},
                        {"-run_csv","./menus/qa.csv"},
                        {"-run_csv","./menus/qa.csv","-verbose"},
                        {"-run_csv","./menus/qa_menus.csv","-verbose"},
                        {"-run_csv","./menus/qa_menus.csv","-verbose","-filter_commands","ocm_"},
                        {"-gen_csv_file","./menus/host.xml"},
                        {"-gen_csv_file","./menus/oracle_database.xml"},
                        {"-run_csv","./menus/qa_menus.csv","-verbose","-filter_commands","adr_"},
                        {"-gen_csv_file","./menus/host.xml","-filter_commands",".*_lin.*|.*run_module.*|.*_lnx.*"},
                        {"-v","-r","./qa/qa_menus.csv","-p","./qa/qa.properties"},
                        {"-r","./qa/qa_prompts.csv","-p","./qa/qa.properties"},
                        {"-r","./qa/qa.csv","-p","./qa/qa.properties"}
                        };
                args = new String[]  {
                                "-v","-r","./qa/qa_menus.csv","-p","./qa/qa.properties"};
                } else if (args.length == 0) {
                        batchCli.help();
                        System.exit(0);
                }

                // Flags are matched by prefix in this order and the first matching branch wins,
                // e.g. "-run_csv" takes the -r branch, "-help" the -h branch and "-logs" the -log
                // branch.
                for (int i = 0; i < args.length; i++) {
                        if ( args[i].startsWith("-?")
                                || args[i].startsWith("-h")
                                || args[i].startsWith("-help") ) {
                                // The help flag also skips the argument after it.
                                i++;
                                needHelp = true;

                        } else if(args[i].startsWith("-r")) {
                                // This branch and the -g, -c and -filter_commands branches treat
                                // the next argument as their value; when none follows, it is unset.
                                i++;
                                if (i < args.length) menuFile = args[i];
                                commandSpecified = true;

                        } else if(args[i].startsWith("-g")) {
                                i++;
                                if (i < args.length) fileName = args[i];
                                commandSpecified = true;

                        } else if(args[i].equals("-c")) {
                                i++;
                                if (i < args.length) command_name = args[i];
                                commandSpecified = true;

                        } else if(args[i].equals("-filter_commands")) {
                                i++;
                                if (i < args.length) filter_commands = args[i];

                        } else if(args[i].startsWith("-p")) {
                                // -p takes the next argument even when it starts with '-'; when -p
                                // is last, the relative path qa/qa.properties is used.
                                if (args.length > i + 1) {
                                        i++;
                                        input_file = args[i];
                                } else {
                                        input_file = "qa" + File.separator + "qa.properties";
                                }
                                specifyPropertiesFile = true;

                        } else if(args[i].startsWith("-s")) {
                                startup_prompts = true;

                        } else if(args[i].startsWith("-log")) {
                                show_full_logs_to_stdout = 1;

                        } else if(args[i].startsWith("-v")) {
                                verbose = true;

                        } else {
                                // Unrecognized arguments are only collected here.
                                unprocessedArgs += " " + args[i];
                        }
                }

                // -s takes precedence over help: with both present, only the standard-input run
                // happens. With neither, a warning is printed.
                if ( startup_prompts ) {
                        StringBuffer result = new StringBuffer();
                        // The boolean result is not checked; ARGSLIST is looked up even when
                        // nothing was loaded.
                        batchCli.readAndLoadProperties(verbose);

                        // Expected as "action,menu file,command", e.g. "execute,host.xml,cmd" runs
                        // cmd from menus/host.xml. Index 2 is read, so fewer than three fields
                        // give the ERROR line.
                        String args_list = propertiesManager.getSessionWallet("ARGSLIST");
                        System.out.println("EXTRACT ARGS: " + args_list);
                        // expected form: action,menu file,command name
                        String[] params = OsUtils.SplitData(args_list, ",");
                        // params is checked for null and length before indexing, so a missing or
                        // short ARGSLIST falls through to the ERROR line.
                        if (params != null && params.length > 2 && "execute".equals(params[0])) {
                                StringBuffer aresult = batchCli.runDaCommands(params[1],params[2]);
                                System.out.println("ACTION: " + params[0]  + " FILE: " + params[1] + " COMMAND:" + params[2] + "\nRESULTS:\n" + aresult.toString());

                        } else if (params != null && params.length > 2 && "validate".equals(params[0])) {
                                System.out.println("TODO: Need to call validate for this type... ");
                                System.out.println("ACTION: " + params[0]  + " FILE: " + params[1] + " COMMAND:" + params[2] + "\nRESULTS:\n"  + result.toString());
                        } else {
                                System.out.println("ERROR: ARGSLIST not set to execute or validate");
                        }

                } else if (needHelp) {
                        batchCli.help();
                } else {
                        System.out.println("WARNING: Invalid Command Argument: (see help use: -h(elp) )\n");
                }

        }

}

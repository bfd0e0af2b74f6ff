/*
 * Command line front end for RDA: main turns flags into boolean requests and an action string,
 * then performs one request chosen by a fixed priority and prints its result. Most requests go to
 * an RdaApplicationImpl, either through a method or as an action string passed to runApplication
 * or runCustom; -rda_collect goes through DaCollector instead. The constructor, run once at the
 * start of main, sets the shared propertiesManager and logger and reads ORACLE_HOME and
 * ORACLE_SID, only logging at debug level when either is missing. -collect_ocm acts on the
 * RdaApplicationImpl at parse time, so it applies to whichever request runs afterwards.
 */
package oracle.sysman.da.cli;

import oracle.sysman.da.apps.RdaApplicationImpl;
import oracle.sysman.da.common.Constants;
import oracle.sysman.da.common.DiagAssistMsgID;
import oracle.sysman.da.common.Logger;
import oracle.sysman.da.model.PropertiesManager;

/**
 * This class is used to call RDA Functions via CLI
 *
 */

public class RdaCli extends Constants
{
        Logger logger       = Logger.getInstance(this.getClass());
        String osName       = Constants.OS_NAME;
        /**
         * Filled by the constructor from propertiesManager.
         */
        String oracleHome = "";
        String oracleSid  = "";

        /**
         * Static so main can read it; it is set by -v and checked at the top of each parse pass,
         * so only the -v itself and the arguments after it are echoed.
         */
        private static boolean verbose = false;
        private static boolean dryRun = false;

        private static String ocmParams =  "NO_OCM=1,";
        private static boolean collectAndPackage = false;
        private static String userParams ="";



        /**
         *  This constructor gets the propertiesManager
         *  instance and sets the logger.
         */
        public RdaCli()
        {
                // Get the properties Manager
                propertiesManager  = PropertiesManager.getInstance();

                // Setup the logger
                setupLogger(logger);

                // Both the empty string and the literal text "null" count as missing; either case
                // is only logged at debug level and construction carries on.
                oracleHome = propertiesManager.getOracle_home();
                if ( "".equals(oracleHome) || "null".equals(oracleHome) ) {
                        logger.debug("### Missing ENV ORACLE_HOME value ");
                }

                oracleSid  = propertiesManager.getORACLE_SID();
                if ( "".equals(oracleSid) || "null".equals(oracleSid) )       {
                        logger.debug("### Missing ENV ORACLE_SID value ");
                }

                logger.info(DiagAssistMsgID.INFO, new Object[] {"\"Top of RdaCli\""});
        }


        /**
         * Returns the text instead of printing it; main prints it for an empty command line and
         * for -rda_help, while -h and -? show RdaApplicationImpl.help() instead.
         */
        public static String help ()
        {
                return "RDA Command Line Interface \n" +
                        "\n" +
                        "Usage: java -DORACLE_HOME=path RdaCli [-?|-h|-v] \n" +
                        "         -help\n"  +
                        "         -rda_summary [detail]\n" +
                        "         -rda_collect\n" +
                        "         -custom <args> - calls rda command with args.\n" +
                        "         -rda_run_profile <profile> [-collect_ocm]\n" +
                        "         -rda_run_modules <module> [module] [module] [-collect_ocm]\n" +
                        "         -rda_profile_list\n" +
                        "         -rda_module_list\n" +
                        " Other Non-required Options: \n" +
                        "         -?|-help - this programs help\n" +
                        "         -v - verbose mode shows more details\n" ;
        }


        /**
         * @param args String[]
         * @throws CloneNotSupportedException
         */
        public static void main( String[] args)
                throws CloneNotSupportedException
        {

                // Constructed only for its side effects: the shared propertiesManager and logger
                // are set before the RdaApplicationImpl below is created.
                new RdaCli();
        	RdaApplicationImpl rdaObj = new RdaApplicationImpl();
        	//TODO : To be set by args
        	boolean update = false;

                boolean needHelp = false;
                boolean needExtHelp = false;
                boolean needStatus = false;
                boolean needSummary = false;
                boolean needCollect = false;
                boolean needProfileList = false;
                boolean needModuleList = false;
                boolean needRunModule = false;
                boolean needRunProfile = false;
                boolean needCustom = false;

                String packageRdaArg = "n";
                String verboseFlagArg = "n";
                String ocmCollectArg = "n";
                String actionValue = " ";
                String summaryValue = null;
                String extendedHelpValue = null;



                // update is false here, so this branch does not run and an empty command line
                // prints help and exits with status 0.
                if ( update ) 
                {
                        ocmCollectArg = "n";
                        packageRdaArg = "y";
                        rdaObj.setCollectOcm(true);
                        rdaObj.setPackageRda(true);
                }
                else if (args.length == 0)
                {
                        System.out.println(help());
                        System.exit(0);
                }

                // command line parse
                String theseParams         = "";
                // Starts as the argument count and drops by one at each -v, so the value checks
                // below ignore -v flags seen earlier, e.g. "-v -rda_run_modules A" gives 2 when
                // the module flag is reached.
                int lenOfCommandParams         = args.length;
                for ( int i = 0; i < args.length ; i++ ) 
                {
                        if ( verbose )      System.out.println("Setting args[" + i + "]: " + args[i]);
                        // Any argument starting with -? or -h, such as -help, prints
                        // RdaApplicationImpl.help() and exits at once, so nothing else on the line
                        // runs; -rda_help is a separate flag that leads to this class's help().
                        if ( args[i].startsWith("-?") ||
                                        args[i].startsWith("-h") ||
                                        args[i].startsWith("-help") ) {
                                // Must shift one
                                i++;
                                System.out.println(RdaApplicationImpl.help());
                                System.exit(0);
                        } else if(args[i].startsWith("-rda_help")) {
                                needHelp = true;


                        } else if(args[i].startsWith("-rda_status")) {
                                needStatus = true;
                                
                        } else if(args[i].startsWith("-rda_collect")) {
                                needCollect = true;
 
                        } else if(args[i].startsWith("-rda_summary")) {
                               needSummary = true;
                                // an optional following "detail" asks for the detailed summary
                                summaryValue = "";
                                // The next argument is consumed whenever one exists; only the
                                // exact word "detail" is passed on, and anything else leaves the
                                // empty string, e.g. "-rda_summary x" asks for the plain summary.
                                if ( lenOfCommandParams > 1 && i + 1 < args.length) {
                                	i++;
                                	if ( args[i].equals("detail") ) {
                                		summaryValue =  args[i];
                                	}
                                }
                        } else if(args[i].startsWith("-collect_ocm")) {
                        	// Applied to rdaObj immediately, so its position among the flags does
                        	// not matter.
                        	rdaObj.setCollectOcm(true);


                        } else if(args[i].startsWith("-rda_extended_help")) {
                                needExtHelp = true;
                                extendedHelpValue = "";
                                // The next argument, when there is one, is taken as the help topic
                                // when more than one argument was given.
                                if ( lenOfCommandParams > 1 && i + 1 < args.length) {
                                	i++;
                                	extendedHelpValue =  args[i];
                                }

                        } else if(args[i].startsWith("-rda_profile_list")) {
                                 needProfileList = true;


                        } else if(args[i].startsWith("-rda_module_list")) {
                                needModuleList = true;


                        } else if(args[i].startsWith("-rda_run_modules")) {
                                needRunModule = true;
                             // "-rda_run_modules A B C" gives "run_module=A,B,C". Only i advances,
                             // to the first module, so the outer loop still visits B and C; names
                             // that match no flag are ignored.
                             // With no module after it (last, or followed by a flag), the warning is printed.
                             boolean moduleFollows = i + 1 < args.length && !args[i + 1].startsWith("-");
                             // E.g. "-rda_run_modules A B -v" counts 4, collects A and B and stops
                             // at -v; the outer loop then still reaches -v and sets verbose.
                             if ( lenOfCommandParams > 2 && moduleFollows) {
        			// the following arguments, up to the first that starts with "-", are joined
        			// into a comma separated module list
        			String parmMods               = "";
        			for ( int x = ++i; x < args.length && !args[x].startsWith("-"); x++) {
        			parmMods += args[x] + " ";
        			}
        			parmMods = parmMods.trim();
                                parmMods = parmMods.replaceAll(" ",",");
                                actionValue = "run_module=" + parmMods;
                                // Printed whether or not -v was given.
                                System.out.println("action is : " + actionValue);

        		} else if (lenOfCommandParams == 2 && moduleFollows) {
        			i++;
                                actionValue = "run_module=" + args[i];

        		} else { //didnt pass the parms needed first
                        	// The warning and help are printed and the program exits with status 0
                        	// before any request runs.
                        	System.out.println("WARNING: Need argument(s) for -run_module.");
                        	System.out.println(RdaApplicationImpl.help());
                        	System.exit(0);
        		}  

                        } else if(args[i].startsWith("-rda_run_profile")) {
                                // The next argument is the profile name, e.g. "-rda_run_profile P"
                                // gives "run_profile=P". With no name, no action is set.
                                if ( i + 1 < args.length ) {
                                        needRunProfile = true;
                                        i++;
                                        actionValue = "run_profile=" + args[i];
                                }

        		} else if(args[i].startsWith("-custom")) {
                                needCustom = true;

                                actionValue = "custom";
                                // Everything after -custom is appended, flags included, e.g.
                                // "-custom -x y" gives "custom -x y"; i ends at args.length, so
                                // parsing stops here.
                                for ( i++; i < args.length; i++) {  
                                        actionValue +=  " " + args[i];
                                }


                        } else if(args[i].startsWith("-v")) {
                                verboseFlagArg = "y";
                                verbose = true;
                                // Keeps lenOfCommandParams counting only arguments other than -v.
                                lenOfCommandParams--;
                        }

                }

                // Execute the commands
        	String output = "";
        	// Only the first set request in this order runs: help, status, summary, collect,
        	// profile list, module list, run modules, run profile, extended help, custom. E.g.
        	// "-rda_status -rda_collect" shows only the status.
        	if ( needHelp ) {
        		 if (verbose) System.out.println("main() ... getHelp()");
        		 System.out.println(help()); 
                } else if ( needStatus ) {
                	 if (verbose) System.out.println("main() ... getSetupStatus ()");
			 System.out.println(rdaObj.getSetupStatus());
        	} else if ( needSummary ) {
                	 if (verbose) System.out.println("main() ... getSummary ()");
			 System.out.println(rdaObj.getSummary(summaryValue));
       		} else if ( needCollect ) {
                	 if (verbose) System.out.println("main() ... collect");

			// Collection runs through DaCollector with the names "Rda" and "collect", not through
			// rdaObj.
			DaCollector daCollector = new DaCollector();
       			output = daCollector.runCollection("Rda", "collect");
			 System.out.println(output);


		} else if ( needProfileList ) {
			  System.out.println(rdaObj.runApplication("get_profile_list"));
        	} else if ( needModuleList ) {
			  System.out.println(rdaObj.runApplication("get_module_list"));
        	} else if ( needRunModule ) {
			 if (verbose) System.out.println("main() ... runApplication( " + actionValue + " )");
			 System.out.println(rdaObj.runApplication(actionValue));
        } else if ( needRunProfile ) {
                         if (verbose) System.out.println("main() ... runApplication( " + actionValue + " )");
                         System.out.println(rdaObj.runApplication( actionValue));
          
        } else if ( needExtHelp ) {
                         if (verbose) System.out.println("main() ... getExtendedHelp()");
                         // extendedHelpValue is the empty string when no topic followed the flag.
                         System.out.println(rdaObj.getExtendedHelp( extendedHelpValue ));         

                } else if ( needCustom ) {
                         if (verbose) System.out.println("main() ... runCustom( " + actionValue + " )");
                         System.out.println(rdaObj.runCustom( actionValue));

                } else {
                        System.out.println( "WARNING: Invalid Command Argument: (see help)\n");
        	        System.out.println(RdaApplicationImpl.help());
        	}
        }
}

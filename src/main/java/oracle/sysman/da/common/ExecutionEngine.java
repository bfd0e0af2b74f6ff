/*
 * Runs one command table, such as those built by DaCliMenuObj or DaCollector, by matching
 * command_type without regard to case. The program then goes to OsUtils.runProcess, to
 * RdaApplicationImpl, or to DaSSH through runSsh. Paths for adrci, emCCR and sqlplus come from
 * ORACLE_HOME in the shared PropertiesManager. runCommand does not substitute tokens itself, so a
 * caller that wants %NAME% values filled in passes the table through webTokenReplacements first.
 */
package oracle.sysman.da.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sysman.da.apps.RdaApplicationImpl;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.security.DaSSH;
import oracle.sysman.da.utils.OsUtils;

/**
 * Runs one DA command, a Hashtable of command_type, command_args and command_menu, by its type:
 * Adr, Ocm, Rda, Os, Sqlplus or SSH.
 */
public class ExecutionEngine
{
    /**
     * \w+ takes letters, digits and underscores, so "%ORACLE_HOME%" matches but "%A B%" does not.
     */
    private static final Pattern TOKEN = Pattern.compile("%(\\w+)%");

    private PropertiesManager propertiesManager = PropertiesManager.getInstance();

    /**
     * A copy of the command in which each %NAME% is replaced by the session wallet's NAME, or by
     * ORACLE_HOME or ORACLE_SID; other tokens stay.
     */
    public Hashtable webTokenReplacements(Hashtable command)
    {
        // Rewritten values go into the clone, so the table passed in keeps its original strings.
        Hashtable replaced = (Hashtable)command.clone();
        for (Enumeration keys = command.keys(); keys.hasMoreElements(); )
        {
            Object key = keys.nextElement();
            // Each value is cast to String, so any key whose value is not a String makes the cast
            // throw.
            Matcher m = TOKEN.matcher((String)command.get(key));
            StringBuffer value = new StringBuffer();
            while (m.find())
            {
                String name  = m.group(1);
                // The session wallet is checked first, so a wallet entry named ORACLE_HOME
                // overrides the setting.
                String token = propertiesManager.getSessionWallet(name);
                if (token == null && "ORACLE_HOME".equals(name))
                {
                    // getOracle_home returns "" when unset, so the token becomes empty and does
                    // not stay in place.
                    token = propertiesManager.getOracle_home();
                }
                else if (token == null && "ORACLE_SID".equals(name))
                {
                    token = propertiesManager.getORACLE_SID();
                }
                // quoteReplacement keeps '$' and '\' literal. An unresolved token puts back
                // m.group(), so "%FOO%" stays "%FOO%".
                m.appendReplacement(value, Matcher.quoteReplacement(token != null ? token : m.group()));
            }
            m.appendTail(value);
            replaced.put(key, value.toString());
        }
        return( replaced );
    }

    /**
     * Runs command_args by command_type. The result starts with a newline, followed, for the
     * metric UI type, by the line "SOURCE: type_menu".
     */
    public String runCommand(Hashtable command, String menuFile)
    {
        String type = (String)command.get("command_type");
        String args = (String)command.get("command_args");
        // The trailing separator lets each branch add "bin" or "ccr" directly after it.
        String home = propertiesManager.getOracle_home() + File.separator;
        String output;

        if ("Os".equalsIgnoreCase(type))
        {
            // The whole args string is one shell argument, so pipes and redirection in it are
            // handled by the shell.
            output = OsUtils.runProcess(Constants.OS_NAME.startsWith("Windows")
                                        ? new String[] {"cmd", "/c", args}
                                        : new String[] {"sh", "-c", args}, null);
        }
        else if ("Rda".equalsIgnoreCase(type))
        {
            output = new RdaApplicationImpl().runApplication(args);
        }
        else if ("SSH".equalsIgnoreCase(type))
        {
            output = runSsh(args);
        }
        else if ("Adr".equalsIgnoreCase(type))
        {
            // adrci receives all of args as a single exec= argument.
            output = OsUtils.runProcess(new String[] {home + "bin" + File.separator + "adrci",
                                                      "exec=" + args}, null);
        }
        else if ("Ocm".equalsIgnoreCase(type))
        {
            // Splitting on spaces has no quoting: "collect -s" runs emCCR with the arguments
            // collect and -s.
            ArrayList ccr = new ArrayList(Arrays.asList(args.trim().split(" +")));
            ccr.add(0, home + "ccr" + File.separator + "bin" + File.separator + "emCCR");
            output = OsUtils.runProcess((String[])ccr.toArray(new String[0]), null);
        }
        else if ("Sqlplus".equalsIgnoreCase(type))
        {
            // The SQL goes to standard input with "exit" added, so sqlplus ends after the script.
            output = OsUtils.runProcess(new String[] {home + "bin" + File.separator + "sqlplus",
                                                      "-s", "/ as sysdba"}, args + "\nexit\n");
        }
        else
        {
            output = "ERROR: Unknown command_type: " + type + "\n";
        }

        String source = "";
        // UI type defaults to "", so the SOURCE line is added only when it was set to exactly
        // "metric".
        if ("metric".equals(propertiesManager.getUI_TYPE()))
        {
            // Type "Rda" with command_menu "r1" gives "SOURCE: rda_r1". A missing command_menu
            // gives "rda_null".
            source = "SOURCE: " + type.toLowerCase() + "_" + command.get("command_menu") + "\n";
        }
        return( "\n" + source + output );
    }

    /**
     * Runs "user/password@host command..." over SSH and returns what the command printed.
     */
    private String runSsh(String args)
    {
        File out = null;
        try
        {
            // The remote output goes through this temp file, and finally deletes it whether the
            // run succeeds or fails.
            out = File.createTempFile("da_ssh", ".txt");
            // Example "u/p@h1 ls -l": login is "u/p@h1", user "u", password "p", host "h1", and
            // the command is "ls -l". Because the code uses lastIndexOf, an '@' inside the
            // password still splits correctly. Args with no space make substring throw, and the
            // catch turns that into an ERROR line.
            int space = args.indexOf(' ');
            String login = args.substring(0, space);
            int slash = login.indexOf('/');
            int at = login.lastIndexOf('@');
            String host = login.substring(at + 1);
            new DaSSH(login.substring(0, slash), login.substring(slash + 1, at), host)
                .executeSshCommand(host, args.substring(space + 1), out.getPath());
            return( OsUtils.readFile(out.getPath()) );
        }
        catch (Exception e)
        {
            return( "ERROR: SSH: " + e.getMessage() + "\n" );
        }
        finally
        {
            if (out != null)
            {
                out.delete();
            }
        }
    }
}

package oracle.sysman.da.rda;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Hashtable;

import oracle.sysman.da.rda.jsch.RdaInstance;

/**
 *  RDA <-> Java SSH protocol handler
 */
public class Rda2Jsch
{
    /**
     * Prints the META data
     *
     * @param  pwrite  PrintStream to write records
     *
     * @return         false = no ABORTED processing
     */
    private static boolean printMeta(
                                     PrintStream pwrite)
    {
        try
        {
            // Written in the same name='value' form that main parses for header lines.
            pwrite.println ("-api='1.39'");
            return (false);
        }
        catch (Exception e)
        {
            System.err.println ("META exception: " + e.toString ());
            return (true);
        }
    }

    /**
     * Processes a single request
     *
     * @param  api     Instance handling the requests
     * @param  line    Action name
     * @param  data    Data for the command
     * @param  parms   Hashtable of the parameters
     *
     * @return         false = no ABORTED processing
     */
    private static boolean processRequest(
                                          RdaInstance api, String line, String data, Hashtable parms)
    {
        boolean result = false;
        FileOutputStream fErr = null;
        FileOutputStream fOut = null;
        PrintStream pErr = null;
        PrintStream pOut = null;

        // QUIT and ABORT stop the main loop before any work file is created.
        if ("QUIT".equals (line))
            return (true);
        if ("ABORT".equals (line))
            return (true);

        try
        {
            // Error channel created
            if (parms.containsKey ("ERR"))
            {
                // ERR is optional. When it is absent, the handlers receive a null error stream.
                String path = (String)parms.get ("ERR");
                File f = new File (path);

                f.createNewFile ();
                fErr = new FileOutputStream (f);
                pErr = new PrintStream (fErr);
            }

            // Output channel created
            String path = (String)parms.get ("WRK");
            // WRK must be present. Every action that gets this far leaves a work file, including
            // an unknown action name, and the file is empty if nothing is written.
            File f = new File (path);

            f.createNewFile ();
            fOut = new FileOutputStream (f);
            pOut = new PrintStream (fOut);

            // An action name with no branch here returns false, so the main loop keeps running.
            if ("CHOOSE".equals (line))
                result = api.doChoose (pOut, pErr, parms);
            else if ("CLOSE".equals (line))
                result = api.doClose (pOut, pErr, parms);
            else if ("COLLECT".equals (line))
                result = api.doCollect (pOut, pErr, parms);
            else if ("DEFAULT".equals (line))
                result = api.doDefault (pOut, pErr, parms);
            else if ("EXEC".equals (line))
                result = api.doExec (pOut, pErr, data, parms);
            else if ("GET".equals (line))
                result = api.doGet (pOut, pErr, parms);
            else if ("LOGIN".equals (line))
                result = api.doLogin (pOut, pErr, parms);
            else if ("LOGOUT".equals (line))
                result = api.doLogout (pOut, pErr, parms);
            else if ("META".equals (line))
                result = printMeta (pOut);
            else if ("OPEN".equals (line))
                result = api.doOpen (pOut, pErr, parms);
            else if ("PUT".equals (line))
                result = api.doPut (pOut, pErr, parms);
            else if ("TEST".equals (line))
                result = api.doTest (pOut, pErr, parms);

            // Close the in and out streams
            pOut.close ();
            fOut.close ();

            // Rename the file when it is complete
            path = path.replaceAll ("tmp$", "txt");
            // Renaming only after both streams are closed means the .txt name appears only for
            // complete output. For example, "/r/req.tmp" becomes "/r/req.txt". A path that does
            // not end in tmp keeps its name.
            if (!f.renameTo (new File (path)))
                System.err.println ("Cannot rename the work file");

            if (pErr != null)
                pErr.close ();
            if (fErr != null)
                fErr.close ();
            return (result);
        }
        catch (IOException e)
        {
            // Returning true stops the main loop, so an I/O failure in one request ends the whole
            // session.
            System.err.println ("Request exception: " + e.toString ());
            return (true);
        }
    }

    /**
     * Main processing loop
     *
     * @param  args  Arguments
     */
    public static void main(
                             String args[]) throws IOException
    {
        BufferedReader bread = null;
        String act = "";
        String line = "";
        Hashtable parms = new Hashtable ();
        StringBuffer buf = new StringBuffer ();
        boolean debug = false;
        boolean hdr = true;

        // Process arguments
        for (int i = 0; i < args.length; i++)
        {
            if ("-a".equals (args[i]))
                debug = true;
        }

        RdaInstance api = new RdaInstance (debug);

        // Read from the standard input
        bread = new BufferedReader (new InputStreamReader (System.in));
        while ((line = bread.readLine ()) != null)
        {
            if (hdr)
            {
                int pos1, pos2;

                // A header line has the form name='value'. The key is the text before the first
                // "='" and the value runs to the last quote, so the value may contain quotes:
                // PAT='a'b' gives PAT = a'b. A line with an empty name or no closing quote, or one
                // that matches no form, is ignored.
                if (((pos1 = line.indexOf ("='")) > 0)
                    && ((pos2 = line.lastIndexOf ("'")) > 0) && (pos2 > pos1 + 1))
                    parms.put (line.substring (0, pos1), line.substring (pos1 + 2, pos2));
                else if (line.startsWith ("/"))
                {
                    // A "/NAME" header line runs NAME at once without a data block. buf is always
                    // empty here, because it is reset after every block.
                    line = line.substring (1);
                    if (processRequest (api, line, buf.toString (), parms))
                        break;
                    act = "";
                    parms = new Hashtable ();
                }
                else if (line.startsWith ("#"))
                {
                    // A "#NAME" line starts a data block. The following lines are collected
                    // verbatim until a line that is exactly "/".
                    act = line.substring (1);
                    hdr = false;
                }
            }
            else
            {
                if (!"/".equals (line))
                    buf.append (line).append ("\n");
                else
                {
                    // Each collected line keeps its newline. Parameters and data are reset
                    // afterwards, so nothing carries over to the next request.
                    if (processRequest (api, act, buf.toString (), parms))
                        break;

                    buf = new StringBuffer ();
                    act = "";
                    parms = new Hashtable ();
                    hdr = true;
                }
            }
        }

        // Do the ending
        api.end ();

        // Return from the processing
        System.exit (0);
    }
}

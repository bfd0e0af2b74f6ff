/*
 * Keeps state across requests: an SSH session that doOpen sets and end clears, the current
 * RdaCollector, and default USR/PWD values set by doDefault. Login, choose, exec, get and put need
 * the session and fail with "No session" until doOpen has succeeded. doTest uses a separate
 * session and drops it. Every failure passes through perform, so no exception leaves a request
 * method.
 */
package oracle.sysman.da.rda.jsch;

import java.io.PrintStream;
import java.util.Hashtable;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

import oracle.sysman.da.security.DaSSH;

/**
 * Handles the requests of Rda2Jsch over one SSH session and one RdaCollector. Each request returns
 * false so that the request loop goes on; a failure is written as an ERROR line to the error
 * stream, or to the work stream when there is none.
 */
public class RdaInstance
{
    /**
     * Null until doOpen succeeds, and null again after end.
     */
    private Session session = null;
    private RdaCollector collector;
    private byte level;
    private String user = "";
    private String password = "";

    public RdaInstance(boolean debug)
    {
        // The level is passed unchanged to each collector built later in doDefault.
        level = debug ? (byte)16 : (byte)0;
        collector = new RdaCollector(user, password, "JSCH", level);
    }

    private interface Action
    {
        void run() throws Exception;
    }

    /**
     * Catches every Exception the action throws and returns false either way.
     */
    private static boolean perform(PrintStream pOut, PrintStream pErr, Action action)
    {
        try
        {
            action.run();
        }
        catch (Exception e)
        {
            (pErr != null ? pErr : pOut).println("ERROR: " + e.getMessage());
        }
        return (false);
    }

    private Session session() throws Exception
    {
        if (session == null)
            throw new Exception("No session");
        return (session);
    }

    /**
     * Connects with HST, PRT (22), USR, PWD and LIM (seconds).
     */
    private Session connect(Hashtable parms) throws Exception
    {
        // PRT absent gives port 22. LIM "30" gives 30000 ms, and LIM absent gives 0. A non-numeric
        // value throws NumberFormatException, which perform reports.
        String prt = (String)parms.get("PRT");
        String lim = (String)parms.get("LIM");
        return (DaSSH.openSession((String)parms.getOrDefault("USR", user),
                                  (String)parms.getOrDefault("PWD", password),
                                  (String)parms.get("HST"),
                                  prt == null ? 22 : Integer.parseInt(prt),
                                  lim == null ? 0 : 1000 * Integer.parseInt(lim)));
    }

    public boolean doDefault(PrintStream pOut, PrintStream pErr, Hashtable parms)
    {
        // These defaults stay for later connects that omit USR or PWD.
        user = (String)parms.getOrDefault("USR", user);
        password = (String)parms.getOrDefault("PWD", password);
        // The old collector is ended before the new one takes its place.
        collector.end();
        collector = new RdaCollector(user, password, "JSCH", level);
        return (false);
    }

    public boolean doOpen(PrintStream pOut, PrintStream pErr, Hashtable parms)
    {
        return perform(pOut, pErr, () -> {
            // Closing first means a failed connect leaves session null instead of the old session.
            end();
            session = connect(parms);
        });
    }

    public boolean doTest(PrintStream pOut, PrintStream pErr, Hashtable parms)
    {
        return perform(pOut, pErr, () -> {
            // The test session is dropped at once, and "OK" prints only after the connect
            // succeeds.
            connect(parms).disconnect();
            pOut.println("OK");
        });
    }

    public boolean doLogin(PrintStream pOut, PrintStream pErr, Hashtable parms)
    {
        return perform(pOut, pErr, () -> collector.login(session(), pOut, pErr, parms));
    }

    public boolean doChoose(PrintStream pOut, PrintStream pErr, Hashtable parms)
    {
        return perform(pOut, pErr, () -> collector.choose(session(), pOut, pErr, parms));
    }

    public boolean doCollect(PrintStream pOut, PrintStream pErr, Hashtable parms)
    {
        // Unlike login and choose, collect does not pass the session.
        return perform(pOut, pErr, () -> collector.collect(pOut, pErr, parms));
    }

    public boolean doClose(PrintStream pOut, PrintStream pErr, Hashtable parms)
    {
        // Only the collector is ended; the session stays open.
        collector.end();
        return (false);
    }

    public boolean doExec(PrintStream pOut, PrintStream pErr, String data, Hashtable parms)
    {
        // The remote command's standard error goes to pErr, or to pOut when pErr is null.
        return perform(pOut, pErr, () -> DaSSH.exec(session(), data, pOut, pErr != null ? pErr : pOut));
    }

    public boolean doGet(PrintStream pOut, PrintStream pErr, Hashtable parms)
    {
        // get copies RMT to LOC, and put copies LOC to RMT.
        return perform(pOut, pErr, () -> sftp((String)parms.get("RMT"), (String)parms.get("LOC"), true));
    }

    public boolean doPut(PrintStream pOut, PrintStream pErr, Hashtable parms)
    {
        return perform(pOut, pErr, () -> sftp((String)parms.get("LOC"), (String)parms.get("RMT"), false));
    }

    /**
     * Copies a file from the remote side (get) or to it over sftp.
     */
    private void sftp(String from, String to, boolean get) throws Exception
    {
        ChannelSftp channel = (ChannelSftp)session().openChannel("sftp");
        channel.connect();
        try
        {
            if (get)
                channel.get(from, to);
            else
                channel.put(from, to);
        }
        finally
        {
            // The channel is closed even when the copy fails, and the session stays open.
            channel.disconnect();
        }
    }

    public boolean doLogout(PrintStream pOut, PrintStream pErr, Hashtable parms)
    {
        end();
        return (false);
    }

    /**
     * Ends the collector, then disconnects the session.
     */
    public void end()
    {
        collector.end();
        // Disconnecting only a non-null session lets end run again safely after a logout.
        if (session != null)
            session.disconnect();
        session = null;
    }
}

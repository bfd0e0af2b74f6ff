package oracle.sysman.da.rda.jsch;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.Session;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  COLLECT processor
 */
public class RdaCollector
{
    private ChannelShell channel = null;
    private String disconnectCommand = null;
    private Pattern a_crPattern;
    private Pattern a_detectReverseChar;
    private String a_logPrefix = "JSCH";
    private String a_logName = "RdaCollector";
    private String a_password;
    private String a_user;
    private long a_collectTimeOutInSeconds = 30;
    private int a_maxRetries = 2;
    /**
     * The log level is a bit mask. A level 16 message prints only when bit 16 is set (16 or 48
     * print it, 0 prints nothing). Output goes to standard output.
     */
    private byte a_logLevel = 0;

    /**
     * Prompts are matched only against the unfinished last line of output, so a prompt is
     * recognised only while it is still waiting for input.
     */
    private static Vector inputPrompts = new Vector ();
    static
    {
        inputPrompts.add ("(?i)input[: ]*$");
    }

    private static Vector loginPrompts = new Vector ();
    static
    {
        loginPrompts.add ("(?i)login[: ]*$");
        loginPrompts.add ("(?i)username[: ]*$");
    }

    private static Vector passwordPrompts = new Vector ();
    static
    {
        passwordPrompts.add ("(?i)password[: ]*$");
    }

    /**
     * Constructor
     */
    public RdaCollector(
                        String user, String password, String logPrefix, byte logLevel)
    {
        // Prepare the patterns used to clean the collected output
        String detectReverseCharacter = "^(\\r\\s*\\r|0x010+\\s+0x010+)";
        // Both cleanup patterns are anchored at the start of the text they are applied to, so they
        // only strip from the beginning of a line.
        String stripCrPattern = "^\\r\\x000+";

        a_crPattern = Pattern.compile (stripCrPattern);
        a_detectReverseChar = Pattern.compile (detectReverseCharacter);
        a_user = user;
        a_password = password;
        a_logPrefix = logPrefix;
        a_logLevel = logLevel;
    }

    /**
     * Ends the opened channel
     */
    public void end()
    {
        // After this method the channel is null. A second call then does nothing, and collect
        // fails with "No channel available" until LOGIN or CHOOSE opens a new channel.
        if (channel != null)
        {
            // There is a possible disconnect procedure
            if (disconnectCommand != null)
                {
                    // Send the disconnect command
                    log ((byte) 16, "Send the disconnection command");
                    try
                        {
                            OutputStream cmdOut = channel.getOutputStream ();
                            PrintStream ps = new PrintStream (cmdOut, true);
                            ps.println (disconnectCommand);
                            // Closing the print stream also closes the channel's output stream.
                            // The command is then cleared, so it is sent at most once.
                            ps.close ();
                        }
                    catch (Exception e)
                        {
                            log ((byte) 16, "Issue in collector end():" + e.getMessage ());
                        }
                    disconnectCommand = null;
                }

            // Disconnect the channel
            log ((byte) 16, "Close the collect channel");
            channel.disconnect ();
            channel = null;
        }
    }

    /**
     * Choose for the ALTERNATIVE connection
     */
    public void choose(
                       Session a_session, PrintStream pWrite, PrintStream pErr,
                       Hashtable a_params) throws Exception
    {
        // Values
        long collectTimeout = 0;
        long a_timeOut = a_collectTimeOutInSeconds;

        // Banner pattern, disconnect command and input
        String a_availPattern = "";
        String disco = "";
        StringBuffer flg = null;
        String inputString = "";
        int maxLogin = a_maxRetries;

        // a_selPatterns is a Vector to store all possible command prompts for
        // the CHOOSE action.
        Vector a_selPatterns = new Vector ();
        // If there are not any PAT#, then single PAT
        if (a_params.containsKey ("PAT"))
            a_selPatterns.add (a_params.get ("PAT"));
        // there are PAT#'s
        else if (a_params.containsKey ("PAT#"))
        {
            // Number of available
            Integer numOfAvail = new Integer ((String) a_params.get ("PAT#"));

            // PAT takes precedence over PAT#. With PAT#=3, the keys PAT1 to PAT3 are read. A count
            // that is not a decimal integer throws before this loop starts.
            for (int i = 1; i <= numOfAvail.intValue (); i++)
            {
                try
                {
                    // Add the prompt
                    a_selPatterns.add (a_params.get ("PAT" + i));
                }
                catch (Exception e)
                {
                    throw new Exception ("Cannot set PAT" + i);
                }
            }
        }
        else
            a_selPatterns.add ("[\\$%#>] *$");

        // CHK
        if (a_params.containsKey ("CHK"))
            a_availPattern = (String) a_params.get ("CHK");

        // DIS
        if (a_params.containsKey ("DIS"))
            disco = (String) a_params.get ("DIS");

        // LIM
        if (a_params.containsKey ("LIM"))
            a_timeOut = new Integer ((String) a_params.get ("LIM")).longValue ();

        // TRY
        if (a_params.containsKey ("TRY"))
            maxLogin = new Integer ((String) a_params.get ("TRY")).intValue ();

        // Get the INPUT
        if (a_params.containsKey ("INP"))
            inputString = (String) a_params.get ("INP");
        else
            inputString = "0";

        // Get the PASSWORD
        String myPassword = a_params.containsKey ("PWD") ? ((String) a_params
            .get ("PWD")) : a_password;

        log ((byte) 16, "Perform the selection");
        log ((byte) 16, " - Input: " + inputString);
        if (myPassword.length () > 0)
            log ((byte) 16, " - Password: " + "***");

        // Set the COLLECT timeout
        if (a_timeOut > 0)
        {
            // The deadline is absolute and shared by every readPrompt call in this method. LIM=30
            // gives now + 30000 ms, and a LIM of 0 or less means no deadline.
            collectTimeout = System.currentTimeMillis ()
                + (1000 * a_timeOut);
        }

        // See if either debug flag was selected, or an available pattern was
        // selected
        if (a_params.containsKey ("FLG") || (a_availPattern.length () > 0))
            flg = new StringBuffer (); // Only use flg, if the tag was present
        // Create a shell chanel
        log ((byte) 16, "Create new ChannelShell");
        channel = (ChannelShell)a_session.openChannel ("shell");
        // A pseudo-terminal of type xterm is requested, so the session is interactive. The connect
        // call waits at most 10000 ms.
        channel.setPty (true);
        channel.setPtyType ("xterm");
        // Wait for initial input
        InputStream in = channel.getInputStream ();
        // Perform the connection
        channel.connect (10000);
        OutputStream out = channel.getOutputStream ();
        PrintStream pout = new PrintStream (out, true);
        // Gives the remote side time to send its banner before availability is first checked.
        Thread.sleep (250);
        log ((byte) 16, "Wait for an initial prompt");

        // Input prompts are passed in the login slot, so "log" here means an input prompt.
        // readPrompt checks input, then password, then command prompts, and the first match wins.
        String key = readPrompt (
                                 in,
                                 collectTimeout,
                                 inputPrompts,
                                 passwordPrompts,
                                 a_selPatterns,
                                 flg);

        // An empty key covers end of stream, timeout and any read failure, because readPrompt
        // swallows its own exceptions.
        if ("".equals (key))
        {
            // Write the DEBUG output
            if (a_params.containsKey ("FLG"))
                pWrite.print (flg);

            throw new Exception ("Cannot choose");
        }

        // TRY counts replies. TRY=2 sends the input at most twice, and a third input prompt fails
        // with "Bad input". TRY=0 fails on the first input prompt.
        for (int i = maxLogin; "log".equals (key); i--) {
            // No more tries left
            if (i <= 0)
                throw new Exception ("Bad input");

            // Send the INPUT
            log ((byte) 16, "Send the input value");
            Thread.sleep (10);
            // The input value is sent without a newline.
            pout.print (inputString);
            pout.flush ();
            Thread.sleep (100);

            // Read the output and try to detect if we get a password request or
            // a command prompt
            log ((byte) 16, "Wait for a prompt");

            key = readPrompt (
                              in,
                              collectTimeout,
                              inputPrompts,
                              passwordPrompts,
                              a_selPatterns,
                              flg);

            if ("".equals (key))
            {
                // Write the DEBUG output
                if (a_params.containsKey ("FLG"))
                    pWrite.print (flg);

                throw new Exception ("Cannot choose");
            }
        }

        for (int i = maxLogin; "pwd".equals (key); i--) {

            // No more tries left
            if (i <= 0)
                throw new Exception ("Bad password");

            // Send the password
            log ((byte) 16, "Send the access password");
            Thread.sleep (10);
            pout.print (myPassword + "\n");
            Thread.sleep (100);

            // Read the output and try to detect if we get a password request or
            // a command prompt
            log ((byte) 16, "Wait for a command prompt");

            // After a password has been sent, input prompts are no longer looked for, but a
            // repeated password prompt leads to another round.
            key = readPrompt (
                              in,
                              collectTimeout,
                              null,
                              passwordPrompts,
                              a_selPatterns,
                              flg);

            if ("".equals (key))
            {
                // Write the DEBUG output
                if (a_params.containsKey ("FLG"))
                    pWrite.print (flg);

                throw new Exception ("Cannot choose");
            }
        }

        // If the pattern does not match the output, perform the disconnect
        // procedures and abort
        if ((a_availPattern.length () > 0)
            && ! matchesPattern (a_availPattern, flg))
            throw new Exception ("Banner validation error");
        else
            {
                // There was a string, but it matched the criteria
                log ((byte) 16, "Got command prompt");
                // Set only on success, so end() sends DIS only for a channel that reached a
                // command prompt.
                disconnectCommand = disco;
            }
    }

    /**
     * Processor for the COLLECT
     */
    public void collect(
                        PrintStream pWrite, PrintStream pErr, Hashtable a_params) throws Exception
    {
        // Values
        long collectTimeout = 0;
        long a_timeOut = a_collectTimeOutInSeconds;

        // Command and positions
        int bytesToSkip = 0;
        int currentPos = 0;
        int state = 0;
        String cmd = "";

        // String buffers
        byte[] a_buffer = new byte[32769];
        String a_outputString = "";
        String inputString = "";
        StringBuffer outputBuffer = new StringBuffer ();

        // Replies sent on a continuation prompt
        Vector a_ackString = new Vector ();
        // Continuation prompts
        Vector a_nextString = new Vector ();
        // Array of possible prompts
        Vector a_selPatterns = new Vector ();

        // Check if there is a channel to use for COLLECT
        if (channel != null)
            log ((byte) 16, "Open the communication streams");
        else
            throw new Exception ("No channel available");

        // Get the streams
        InputStream in = channel.getInputStream ();
        OutputStream out = channel.getOutputStream ();
        // Unlike LOGIN and CHOOSE, the prompt list built next has no default. With neither PAT nor
        // PAT#, the loop ends only at end of stream or on timeout.
        PrintStream pout = new PrintStream (out, true);

        // If there are not any PAT#, then single PAT
        if (a_params.containsKey ("PAT"))
            a_selPatterns.add (a_params.get ("PAT"));
        // there are PAT#'s
        else if (a_params.containsKey ("PAT#"))
        {
            // Get the number of available lines
            Integer numOfAvail = new Integer ((String) a_params.get ("PAT#"));

            // Loop though PAT's
            for (int i = 1; i <= numOfAvail.intValue (); i++)
            {
                try
                {
                    // add prompt to vector
                    a_selPatterns.add (a_params.get ("PAT" + i));
                }
                catch (Exception e)
                {
                    throw new Exception ("Cannot handle PAT" + i);
                }
            }
        }

        // Single prompt
        if (a_params.containsKey ("NXT"))
        {
            // Set the initial value. Note tha ACK requires some additional
            // decoding
            a_nextString.add (a_params.get ("NXT"));
            // The NXT and ACK lists stay index-aligned, so the index of the matched continuation
            // prompt selects its reply. A missing or empty ACK means a newline. ACK is written as
            // groups of four octal digits, so "0171" is sent as 'y'.
            if (a_params.containsKey ("ACK") && ((String) a_params.get ("ACK"))
                .length () > 0)
            {
                a_ackString.add (decodeOctal (
                                                 (String) a_params.get ("ACK"))
                    .toString ());
            } else {
                a_ackString.add ("\n");
            }
        }
        // Multiple prompts
        else if (a_params.containsKey ("NXT#"))
        {
            Integer numOfAvail = new Integer ((String) a_params.get ("NXT#"));
            for (int i = 1; i <= numOfAvail.intValue (); i++)
            {
                try
                {
                    a_nextString.add (a_params.get ("NXT" + i));
                    if (a_params.containsKey ("ACK" + i)
                        && ((String) a_params.get ("ACK" + i)).length () > 0)
                    {
                        a_ackString
                            .add (decodeOctal ((String) a_params.get ("ACK" + i)).toString ());
                    }
                    else
                    {
                        a_ackString.add ("\n");
                    }
                }
                catch (Exception e)
                {
                    throw new Exception ("Cannot handle NXT" + i);
                }
            }
        }

        // CMD
        if (a_params.containsKey ("CMD"))
            cmd = (String) a_params.get ("CMD");

        // Clean the output
        boolean cleanOutput = false;
        // Any CLN value other than "0" turns stripping on.
        if (a_params.containsKey ("CLN"))
            cleanOutput = !"0".equals (a_params.get ("CLN"));

        // LIM
        if (a_params.containsKey ("LIM"))
        {
            a_timeOut = new Integer ((String) a_params.get ("LIM")).longValue ();
        }

        // SKP
        int skip = 0;
        // Any SKP value other than "0" drops the first complete line of output.
        String skipSkp = "0";
        if (a_params.containsKey ("SKP"))
            skipSkp = (String) a_params.get ("SKP");

        // Set the COLLECT timeout
        if (a_timeOut > 0)
            collectTimeout = System.currentTimeMillis ()
                + (1000 * a_timeOut);

        // Send out the command
        pout.print (cmd + "\n");
        Thread.sleep (100);

        int bytesReceived = 0;
        // Set the SKIP value
        if (!"0".equals (skipSkp))
            skip = 1;
        outputBuffer.setLength (0);

        while (true) {
            // See if there is anything to read
            bytesReceived = in.available ();
            // Checking available() first keeps the read from blocking, so the timeout check still
            // runs while no data arrives.
            if (bytesReceived > 0)
                bytesReceived = in.read (a_buffer, 0, a_buffer.length - 1);

            // A positive number of bytes read
            if (bytesReceived > 0)
            {
                // See if there is any EOL at the end. If not, then save what is
                // there, and continue further.
                log ((byte) 16, "Data (" + bytesReceived + " bytes) received");

                // appendUpToNewline returns 0 when the chunk has no newline. The partial line then
                // stays in outputBuffer and grows across reads until its newline arrives.
                currentPos = appendUpToNewline (
                                                outputBuffer, a_buffer, 0,
                                                bytesReceived);

                // Write out the string created
                if (currentPos > 0)
                {
                    // Skip the first complete line of the output
                    if (skip > 0)
                    {
                        // A skip of 1 drops this line. A skip of -1, set after a continuation
                        // reply, strips the reverse-character pattern from this line once.
                        skip = 0;
                    }
                    else {
                        // Use the buffer as is by default
                        a_outputString = outputBuffer.toString ();

                        // Adjust the output buffer
                        if (skip < 0)
                        {
                            skip = 0;
                            a_outputString = a_detectReverseChar.matcher (
                                                                    outputBuffer).replaceAll ("");
                        }

                        // Remove the string CR on the output string
                        if (cleanOutput)
                        {
                            a_outputString = a_crPattern.matcher (
                                                                  a_outputString).replaceAll ("");
                        }

                        // Write out the current string
                        pWrite.print (a_outputString);
                    }

                    // Loop through to the end of the buffer
                    do
                    {
                        // Clear out the output buffer
                        outputBuffer.setLength (0);
                        // The remaining complete lines are printed one at a time. The last call
                        // leaves any trailing partial line in outputBuffer, and that is the text
                        // the prompt checks below see.
                        currentPos = appendUpToNewline (
                                                        outputBuffer, a_buffer, currentPos,
                                                        bytesReceived);

                        if (currentPos != 0) {
                            // Remove the string CR on the output string
                            if (cleanOutput)
                            {
                                a_outputString = a_crPattern.matcher (
                                                                      outputBuffer).replaceAll ("");
                                pWrite.print (a_outputString);

                            }
                            else {
                                pWrite.print (outputBuffer.toString ());
                            }
                        } else {
                            break;
                        }
                    } while (true);
                }

                // Check the NXT strings
                int a_nextPos = indexOfMatch (a_nextString, outputBuffer);
                if (a_nextPos >= 0)
                {
                    // Cleared so the same prompt text is not answered again on the next pass.
                    outputBuffer.setLength (0);
                    // Send the reply for the continuation prompt
                    log ((byte) 16, "Continuation prompt matched ("
                         + a_nextPos + ")");
                    inputString = (String) a_ackString.elementAt (a_nextPos);
                    pout.print (inputString);
                    skip = -1;
                    continue;
                }
                // If the detect string was found, write the output, close the
                // streams and exit
                else if (indexOfMatch (a_selPatterns, outputBuffer) >= 0)
                {
                    log ((byte) 16, "Command prompt detected:("
                         + outputBuffer + ")");
                    // pWrite is closed here on success and also at end of stream.
                    pWrite.flush ();
                    pWrite.close ();
                    log ((byte) 16, "COLLECT Completed");
                    break;
                }
            }
            // EOF found
            else if (bytesReceived < 0)
            {
                pWrite.flush ();
                pWrite.close ();
                log ((byte) 16, "COLLECT Completed");
                break;
            }

            // If the processing has timed out, quit
            if ((collectTimeout > 0) && (System.currentTimeMillis () > collectTimeout))
            {
                // Output already written is flushed before the timeout is reported.
                pWrite.flush ();
                pWrite.close ();
                throw new Exception ("Collect timeout");
            }

            // Sleep for some time before checking again
            Thread.sleep (250);
        }
    }

    /**
     * Performs the Login processing for the channel
     */
    public void login(
                      Session a_session, PrintStream pWrite, PrintStream pErr,
                      Hashtable a_params) throws Exception
    {
        // Values
        long collectTimeout = 0;
        long theTimeOut = a_collectTimeOutInSeconds;

        // Banner pattern, disconnect command and debug buffers
        String a_availPattern = "";
        String disco = "";
        StringBuffer flg = null;
        StringBuffer a_availString = null;
        int maxLogin = a_maxRetries;

        // cmdPatterns is a Vector to store all possible prompts for the LOGIN
        // action.
        Vector cmdPatterns = new Vector ();

        // If there are not any PAT#, then single PAT
        if (a_params.containsKey ("PAT"))
            cmdPatterns.add (a_params.get ("PAT"));
        // there are PAT#'s
        else if (a_params.containsKey ("PAT#"))
        {
            // Number of available
            Integer numberOfAvailPattern = new Integer ((String) a_params
                                                                                 .get ("PAT#"));
            for (int i = 1; i <= numberOfAvailPattern.intValue (); i++)
            {
                try
                {
                    cmdPatterns.add (a_params.get ("PAT" + i));
                }
                catch (Exception e)
                {
                    throw new Exception ("Cannot set PAT" + i);
                }
            }
        }
        else
            cmdPatterns.add ("[\\$%#>] *$");

        // CHK
        if (a_params.containsKey ("CHK"))
            a_availPattern = (String) a_params.get ("CHK");

        // DIS
        if (a_params.containsKey ("DIS"))
            disco = (String) a_params.get ("DIS");

        // FLG
        if (a_params.containsKey ("FLG"))
            flg = new StringBuffer ();

        // LIM
        if (a_params.containsKey ("LIM"))
            theTimeOut = new Integer ((String) a_params.get ("LIM")).longValue ();

        // TRY
        if (a_params.containsKey ("TRY"))
            maxLogin = new Integer ((String) a_params.get ("TRY")).intValue ();

        // Get the PASSWORD
        String myPassword = a_params.containsKey ("PWD") ? ((String) a_params
            .get ("PWD")) : a_password;

        // Get the USER
        String myUser = a_params.containsKey ("USR") ? ((String) a_params
            .get ("USR")) : a_user;

        log ((byte) 16, "Perform the login");
        log ((byte) 16, " - User: " + myUser);
        if (myPassword.length () > 0)
            log ((byte) 16, " - Password: " + "***");

        // Use the same buffer for the a_availPattern, if both are defined
        if (a_availPattern.length () > 0)
            a_availString = (flg != null) ? flg : new StringBuffer ();

        // Set the COLLECT timeout
        if (theTimeOut > 0)
        {
            collectTimeout = System.currentTimeMillis ()
                + (1000 * theTimeOut);
        }

        // Create a shell chanel
        log ((byte) 16, "Create new ChannelShell");
        channel = (ChannelShell)a_session.openChannel ("shell");
        channel.setPty (true);
        channel.setPtyType ("xterm");

        // Wait for initial input
        InputStream in = channel.getInputStream ();
        // Perform the connection
        channel.connect (10000);
        OutputStream out = channel.getOutputStream ();
        PrintStream pout = new PrintStream (out, true);

        Thread.sleep (250);
        log ((byte) 16, "Wait for an initial prompt");
        String key = readPrompt (
                                 in,
                                 collectTimeout,
                                 loginPrompts,
                                 passwordPrompts,
                                 cmdPatterns,
                                 a_availString);

        if ("".equals (key))
        {
            // Write the DEBUG output
            if (flg != null)
                pWrite.print (flg);

            throw new Exception ("Cannot login");
        }

        // If the banner does not match the CHK pattern, abort
        if (a_availString != null)
        {
            // The banner check uses only the complete lines from the first read, before any
            // credential is sent.
            if (!matchesPattern (a_availPattern, a_availString))
                throw new Exception ("Banner validation error");
        }

        // If a command prompt arrives first, no user name or password is sent.
        if ("cmd".equals (key))
        {
            log ((byte) 16, "Got command prompt");
            disconnectCommand = disco;
            return;
        }

        // TRY bounds the number of user and password rounds: TRY=2 allows two. If the first prompt
        // is a password prompt, the user name step is skipped.
        for (int i = maxLogin; i > 0; i--) {

            log ((byte) 16, "Treat the prompt");

            // Check if to login
            if ("log".equals (key))
            {
                // Send the user name
                log ((byte) 16, "Send the user name");
                Thread.sleep (10);
                pout.print (myUser + "\n");
                Thread.sleep (100);

                // Read the output and try to detect if we get a password
                // request or a command prompt
                log ((byte) 16, "Wait for the password prompt");
                key = readPrompt (
                                  in,
                                  collectTimeout,
                                  null,
                                  passwordPrompts,
                                  cmdPatterns,
                                  flg);

                if ("".equals (key))
                {
                    // Write the DEBUG output
                    if (flg != null)
                        pWrite.print (flg);
                    throw new Exception ("Cannot login");
                }

                // Not a password anymore
                if (!"pwd".equals (key))
                {
                    // Save the disconnect command for disconnection
                    disconnectCommand = disco;
                    // Break out of the loop
                    return;
                }
            }

            // Send the password
            log ((byte) 16, "Send the user password");
            Thread.sleep (10);
            pout.print (myPassword + "\n");
            Thread.sleep (100);

            // Read the output and try to detect if we get a password request or
            // a command prompt. This way of processing means that the
            // disconnect commands or (what ever after) can be executed after a
            // password prompt, if the next is a user name prompt
            log ((byte) 16,
                 "Wait for command prompt or another login prompt");
            // A new login prompt here starts another round with the user name.
            key = readPrompt (
                              in,
                              collectTimeout,
                              loginPrompts,
                              null,
                              cmdPatterns,
                              flg);

            if ("".equals (key))
            {
                // Write the DEBUG output
                if (flg != null)
                    pWrite.print (flg);

                throw new Exception ("Cannot login");
            }
            // See if during this processing we got a pattern. If yes, then
            // we do not need to continue into the LOGIN and/or PASSWORD
            // prompts anymore
            if ("cmd".equals (key))
            {
                log ((byte) 16, "Got command prompt");
                // Save the disconnect command for disconnection
                disconnectCommand = disco;
                // Break out of the loop
                return;
            }
        }
        // No luck
        log ((byte) 16,
             "Invalid user and password combination");
        throw new Exception ("Invalid user and password combination");
    }

    /**
     * Sets the tracing level.
     *
     * @param logLevel  Tracing level
     */
    public void setLevel(
                         byte logLevel)
    {
        a_logLevel = logLevel;
    }

    /**
     * Sets the tracing prefix.
     *
     * @param logPrefix  Tracing prefix
     */
    public void setPrefix(
                          String logPrefix)
    {
        a_logPrefix = logPrefix;
    }

    /**
     * Reads the prompt from the stream.
     *
     * @param in        Input stream
     * @param timeout   Timeout value
     * @param loginPatterns     Login prompts, or null
     * @param passwordPatterns  Password prompts, or null
     * @param cmdPatterns       Command prompts, or null
     * @param flg       The resulting output of flag
     *
     * @return          String including the prompt type
     */
    private String readPrompt(
                              InputStream in, long timeout, Vector loginPatterns,
                              Vector passwordPatterns, Vector cmdPatterns, StringBuffer flg) throws Exception
    {
        // Values
        int bytesReceived = 0;
        int endPos = 0;
        int startPos = 0;

        // Buffer where to store the data
        byte a_buffer[] = new byte[32769];
        StringBuffer outputBuffer = new StringBuffer ();

        // Try to read the data
        try
        {
            // flg is reset on each call, and it only ever receives complete lines.
            if (flg != null)
                flg.setLength (0);
            while (true)
            {
                // See if there is anything to read
                bytesReceived = in.available ();
                if (bytesReceived > 0)
                    bytesReceived = in.read (a_buffer, 0, a_buffer.length - 1);

                // A positive number of bytes read
                if (bytesReceived > 0)
                {
                    // See if there is any EOL at the end. If not, then save
                    // what is there, and continue further.
                    endPos = bytesReceived;
                    // Finds the last newline in this chunk. endPos ends at -1 when there is none.
                    do
                        endPos--;

                    while ((endPos >= 0) && (a_buffer[endPos] != '\n'));
                    if (endPos >= 0)
                    {
                        // A newline in the chunk discards the partial line kept from earlier
                        // reads. "Last login\nlogin: " leaves "login: " to be matched.
                        outputBuffer.setLength (0);

                        // Write out the a_outputString created
                        if (flg != null)
                            for (int i = 0; i <= endPos; i++)
                                flg.append ((char)a_buffer[i]);
                    }

                    // Move the pointer one char further than EOL
                    startPos = endPos;
                    // Now save the rest of the data
                    do
                    {
                        startPos++;
                        if (startPos < bytesReceived)
                            outputBuffer.append ((char)a_buffer[startPos]);

                    }
                    while (startPos < bytesReceived);

                    // See what we have left over in the a_outputString buffer
                    if (outputBuffer.length () > 0)
                    {
                        log ((byte) 16,
                             "Check prompt in '" + outputBuffer + "'");

                        // See if we are on password or user name. If it is
                        // either, handle in situ
                        if (loginPatterns != null)
                        {
                            log ((byte) 16,
                                 "Check login prompts");
                            if (indexOfMatch (loginPatterns, outputBuffer) >= 0)
                            {
                                return "log";
                            }
                        }

                        if (passwordPatterns != null)
                        {
                            // If there are prompts defined to catch the
                            // password prompt, check if there is a match
                            log ((byte) 16,
                                 "Check password prompts");
                            if (indexOfMatch (passwordPatterns, outputBuffer) >= 0)
                                return "pwd";

                        }

                        if (cmdPatterns != null)
                        {
                            // Check if there are any possible PAT's. If yes,
                            // then check if we found one
                            log ((byte) 16,
                                 "Check command prompts");
                            if (indexOfMatch (cmdPatterns, outputBuffer) >= 0)
                                return "cmd";

                        }
                    }
                }
                // See if the connection has been closed
                else if (bytesReceived < 0)
                {
                    return "";
                }

                // See if we have waited too long
                if ((timeout > 0) && (System.currentTimeMillis () > timeout))
                {
                    // Caught below, so callers see an empty key instead of an exception.
                    throw new Exception ("Login timeout");
                }

                // Sleep and retry
                Thread.sleep (100);
            }
        }
        catch (Exception e)
        {
            log ((byte) 16,
                 "COLLECT exception: " + e.toString ());
        }
        return "";
    }

    /**
     * Appends characters into the buffer upto and inclusive newline character
     *
     * @param aString       The StringBuffer reference
     * @param aBuffer       The data received
     * @param pos           The starting position
     * @param bytesReceived Number of bytes received
     *
     * @return              The position after the newline, or 0 when no
     *                      newline was found
     */
    private int appendUpToNewline(
                                  StringBuffer aString, byte aBuffer[], int pos, int bytesReceived)
    {
        while (pos < bytesReceived)
        {
            // Each byte becomes one char.
            aString.append ((char)aBuffer[pos]);

            // We found a match
            if (aBuffer[pos++] == '\n')
            {
                // pos is past the newline here, so it is at least 1, and a return of 0 can only
                // mean no newline was found.
                return pos;
            }
        }
        return 0;
    }

    /**
     * Matches the pattern
     *
     * @param aStatement  Regular expression
     * @param aString     Text to search
     *
     * @return          true when the pattern is found
     */
    private boolean matchesPattern(
                                   String aStatement, StringBuffer aString)
    {
        // MULTILINE lets $ match at every line end, and DOTALL lets . cross lines. find() accepts
        // a match anywhere in the text. The pattern is compiled again on every call.
        Pattern p = Pattern.compile (aStatement, Pattern.MULTILINE
                                                                + Pattern.DOTALL);
        Matcher m = p.matcher (aString);
        return m.find ();

    }

    /**
     * Finds the array matching pattern for the aStatement value
     *
     * @param aPatterns  Vector to test
     * @param aString    Text to search
     *
     * @return          -1 = no match or array position = result
     */
    private int indexOfMatch(Vector aPatterns, StringBuffer aString)
    {
        // Loop through the prompts
        for (int i = 0; i < aPatterns.size (); i++)
        {
            // The first matching pattern in list order wins.
            if (matchesPattern ((String) aPatterns.elementAt (i), aString))
                return i;
        }
        // Failure
        return -1;
    }

    /**
     * Decodes bytes from the octal values to the literal
     *
     * @param octal Octal encoding of the string
     *
     * @return String with characters
     */
    private static StringBuffer decodeOctal(
                                            String octal) throws Exception
    {
        StringBuffer octalWord = new StringBuffer ();
        StringBuffer asciiWord = new StringBuffer ();

        octalWord.append (octal);

        // The string has to be modulus of 4
        if ((octal.length () % 4) > 0)
            throw new Exception ("Input <" + octal + " > has incorrect lenght.");

        // Read chars from the input
        while (octalWord.length () >= 4)
        {
            char ch;
            try
            {
                // A leading 0 makes Integer.decode read the group as octal, so "0101" gives 65,
                // which is 'A'. Through byteValue, 0200 to 0377 become negative and exceed 255 as
                // a char, so only 0000 to 0177 decode. An empty input gives an empty result.
                ch = (char)(Integer.decode (octalWord.substring (0, 4))
                                                          .byteValue ());
                if ((ch < 0) || (ch > 255))
                    throw new Exception ("Octal number gives invalid ASCII 0..255");

            }
            catch (Exception e1)
            {
                throw new Exception ("Error decoding <" + octalWord.substring (0, 4)
                                     + "> as an octal value");
            }

            asciiWord.append (ch);
            octalWord.delete (0, 4);
        }
        return asciiWord;
    }

    /**
     * Log the message at the given level.
     *
     * @param level         Log level for the request
     * @param logMessage    Message text
     */
    private void log(
                     byte level, String logMessage)
    {
        // Check if the level is correct
        if ((a_logLevel & level) == level)
            System.out.println (a_logPrefix + "/" + a_logName + "[" + level
                                + "]: " + logMessage);
    }

}

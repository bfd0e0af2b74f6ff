package oracle.sysman.da.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * File, text and process helpers shared by the DA classes.
 */
public class OsUtils
{
    /**
     * The absolute path of a properties file, as log4j is to read it.
     */
    public static String getPropertiesFile(String path)
    {
        return( new File(path).getAbsolutePath() );
    }

    /**
     * The whole content of the file, or "" when it cannot be read.
     */
    public static String readFile(String path)
    {
        try
        {
            return( new String(Files.readAllBytes(new File(path).toPath()), Charset.defaultCharset()) );
        }
        catch (IOException e)
        {
            return( "" );
        }
    }

    /**
     * The lines of the file, none when it cannot be read.
     */
    public static ArrayList readFileLines(String path)
    {
        try
        {
            return( new ArrayList(Files.readAllLines(new File(path).toPath(), Charset.defaultCharset())) );
        }
        catch (IOException e)
        {
            return( new ArrayList() );
        }
    }

    /**
     * Splits data at each separator; null gives null.
     */
    public static String[] SplitData(String data, String separator)
    {
        if (data == null)
        {
            return( null );
        }
        return( data.split(Pattern.quote(separator)) );
    }

    /**
     * Runs the command and returns what it printed, standard output and standard error together.
     * A non-null input is written to its standard input. A command that cannot be started gives
     * one ERROR line, which names the program.
     */
    public static String runProcess(String[] command, String input)
    {
        try
        {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            OutputStream stdin = process.getOutputStream();
            if (input != null)
            {
                stdin.write(input.getBytes(Charset.defaultCharset()));
            }
            stdin.close();
            InputStream stdout = process.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            stdout.transferTo(output);
            process.waitFor();
            return( output.toString(Charset.defaultCharset()) );
        }
        catch (IOException e)
        {
            return( "ERROR: " + e.getMessage() + "\n" );
        }
        catch (InterruptedException e)
        {
            return( "ERROR: interrupted running " + command[0] + "\n" );
        }
    }
}

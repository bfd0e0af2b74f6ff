/*
 * Tests the batch command line, run as a separate program through batch() with STUBS as the Oracle
 * home and optional text on its standard input. loadProperties is also checked in-process against
 * the PropertiesManager singleton.
 */
package oracle.sysman.da.cli;

import static oracle.sysman.da.Programs.STUBS;
import static oracle.sysman.da.Programs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.sysman.da.model.PropertiesManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmBatchCliTest
{
    private static String batch(String stdin, String... args) throws Exception
    {
        return run(STUBS, stdin, "oracle.sysman.da.cli.EmBatchCli", args);
    }

    @Test
    void help() throws Exception
    {
        // With no arguments the program prints its usage banner, and -h shows the -s stream form.
        assertTrue(batch(null).startsWith("DA Menu XML File Batch Support"));
        assertTrue(batch(null, "-h").contains("java EmBatchCli -s"));
    }

    @Test
    void streamExecutesTheCommandWithItsInputs() throws Exception
    {
        // Stream input is key=value lines. ARGSLIST=execute names the menu file and the command
        // title, and an INPUT. line supplies a command input. The empty line ends the input, so
        // user=late is never read and the result greets scott.
        String out = batch("INPUT.user=scott\nARGSLIST=execute,host.metric.da.batch.xml,Greet User\n\nuser=late\n", "-s");
        assertTrue(out.contains("PROMPTS: User name to greet\n"), out);
        assertTrue(out.endsWith("RESULTS:\n\nHello scott of " + STUBS + "\n\n"), out);
    }

    @Test
    void streamWithoutExecuteGivesItsError() throws Exception
    {
        // Without ARGSLIST, or with a verb other than execute or validate, the stream ends with
        // this error.
        assertTrue(batch("user=scott\n\n", "-s").endsWith("ERROR: ARGSLIST not set to execute or validate\n"));
        assertTrue(batch("ARGSLIST=run,x.xml,y\n", "-s").endsWith("ERROR: ARGSLIST not set to execute or validate\n"));
    }

    @Test
    void loadPropertiesFillsTheSessionWallet(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("in.properties");
        // The file checks four cases: a prefixed key, a plain key, a key that must not be stored
        // and a value kept exactly as written.
        Files.writeString(file, "INPUT.host=db1\nport=1521\nx=skipped\npw=YWI=\n");
        EmBatchCli cli = new EmBatchCli();
        assertTrue(cli.loadProperties(file.toString(), false));
        // The values are read back from the singleton, so they stay there for any later test in
        // the same JVM.
        PropertiesManager pm = PropertiesManager.getInstance();
        assertEquals("db1", pm.getSessionWallet("host"));
        assertEquals("1521", pm.getSessionWallet("port"));
        assertEquals(null, pm.getSessionWallet("x"));
        assertEquals("YWI=", pm.getSessionWallet("pw"));
        // A file that does not exist makes loadProperties return false.
        assertFalse(cli.loadProperties(dir.resolve("none").toString(), false));
    }
}

/*
 * Tests the DA agent command line by running it as a separate program through da() and comparing
 * its printed text. menu() writes a menu XML file of cmd() entries into the fresh temporary folder
 * dir. da() passes STUBS as the Oracle home, so the tools the menus start (adrci, emCCR, sqlplus)
 * are found under that folder. Most tests build a small menu and check either the plain agent
 * output or the em_result metric lines.
 */
package oracle.sysman.da.cli;

import static oracle.sysman.da.Programs.STUBS;
import static oracle.sysman.da.Programs.cmd;
import static oracle.sysman.da.Programs.da;
import static oracle.sysman.da.Programs.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DaAgentCliTest
{
    @TempDir
    Path dir;

    @Test
    void helpIsShortUnlessVerbose() throws Exception
    {
        // Both the no-argument run and -h print only the short usage; the command_type details
        // appear only when -v comes before -h.
        for (String out : new String[] {da(), da("-h")})
        {
            assertTrue(out.contains("-da_agent da_command_def.xml"), out);
            assertFalse(out.contains("valid DA command_type"), out);
        }
        String details = da("-v", "-h");
        assertTrue(details.contains("<command_type>Rda</command_type>"), details);
        assertTrue(details.contains("Adr,Ocm,Rda,Os,Sqlplus,SSH"), details);
    }

    @Test
    void metricLinesKeepBlankLinesUnlessSkipped() throws Exception
    {
        String file = menu(dir, cmd("1", "Os", "printf 'a\\n\\nb\\n'"), cmd("2", "Os", "echo c"));
        assertEquals("em_result=os_1|1|a\nem_result=os_1|2|\nem_result=os_1|3|b\n"
                     + "em_result=os_1|4|\nem_result=os_2|5|c\n\n",
                     da("-metric_xml_file", file));
        assertEquals("em_result=os_1|1|a\nem_result=os_1|2|b\nem_result=os_2|3|c\n\n",
                     da("-metric_xml_file", file, "-skip_blank_lines"));
    }

    @Test
    void daAgentPrintsOutputAsItIs() throws Exception
    {
        // The bare command_args entry has no type and prints nothing. The entry typed "OS" in
        // capitals still runs. Each command's output is preceded by a newline.
        String file = menu(dir, cmd("1", "Os", "echo one"), "<command_args>echo untyped</command_args>",
                           cmd("2", "OS", "echo two"));
        assertEquals("\none\n\ntwo\n\n", da("-da_agent", file));
    }

    @Test
    void showCommandFileListsWithoutRunning() throws Exception
    {
        // The marker file would exist only if command 1 had run, so its absence shows that the
        // listing executes nothing.
        File marker = dir.resolve("ran").toFile();
        String file = menu(dir, cmd("1", "Os", "touch " + marker), cmd("2", "Os", "echo two"));
        String out = da("-show_command_file", file);
        assertTrue(out.startsWith("DA Command Count: 2\n"), out);
        // Entries are numbered from 0 in the listing, so the second command is shown as "1)".
        assertTrue(out.contains("1) command_menu=2, command_type=Os, command_args=echo two"), out);
        assertFalse(marker.exists());
    }

    @Test
    void commandFromArgumentsReplacesOracleHome() throws Exception
    {
        // %ORACLE_HOME% is replaced by the home that da() passes, while the unknown %NOT_SET% is
        // printed as written.
        assertEquals("em_result=os_11|1|" + STUBS + " %NOT_SET%\n\n",
                     da("-menu", "11", "-title", "Home", "-type", "OS", "-args", "echo %ORACLE_HOME% %NOT_SET%"));
        // The same arguments without -title are rejected with a warning.
        assertTrue(da("-menu", "11", "-type", "OS", "-args", "echo x").startsWith("WARNING: Invalid"));
    }

    @Test
    void menuMatchRunsOnlyMatchingCommands() throws Exception
    {
        // Menu id "a" appears twice, and both of its commands run while "b" is left out.
        String file = menu(dir, cmd("a", "Os", "echo first"), cmd("b", "Os", "echo second"),
                           cmd("a", "Os", "echo third"));
        String out = da("-menu_xml_file", file, "-command_menu_match", "a");
        assertTrue(out.contains("first") && out.contains("third") && !out.contains("second"), out);
    }

    @Test
    void platformCommandOfThisPlatformReplacesArgs() throws Exception
    {
        // The expected output assumes the tests run on Linux. There the linux platform_cmd
        // replaces the generic args, while the Windows one is ignored and the generic command
        // runs.
        String file = menu(dir, cmd("1", "Os", "echo generic") + "<platform_cmd os=\"linux\">echo mine</platform_cmd>",
                           cmd("2", "Os", "echo kept") + "<platform_cmd os=\"Windows\">echo other</platform_cmd>");
        assertEquals("\nmine\n\nkept\n\n", da("-da_agent", file));
    }

    @Test
    void menuErrorsGiveOneLine() throws Exception
    {
        // An unreadable file gives one ERROR line, and the listing still reports a count of 0.
        String out = da("-show_command_file", dir.resolve("missing.xml").toString());
        assertTrue(out.startsWith("ERROR: Cannot read the menu file") && out.contains("DA Command Count: 0"), out);
        // An unknown type prints a single ERROR line in place of that command's output.
        out = da("-da_agent", menu(dir, cmd("1", "Nope", "x")));
        assertEquals("\nERROR: Unknown command_type: Nope\n\n", out);
    }

    @Test
    void setCommandXmlByTitleThenRun() throws Exception
    {
        String file = menu(dir, cmd("1", "Os", "echo one") + "<command_title>One</command_title>",
                           cmd("2", "Os", "echo two") + "<command_title>Two</command_title>");
        // setCommandXml picks the command whose command_title matches, so only "two" is printed.
        // Called in-process, runDaCommands returns the output without the final newline that the
        // command-line run adds.
        DaAgentCli cli = new DaAgentCli();
        cli.setCommandXml(file, "Two");
        assertEquals("\ntwo\n", cli.runDaCommands("").toString());
    }

    @Test
    void adrRunsEachCommandOfItsExec() throws Exception
    {
        // Each Adr command runs adrci on its own, and the tool's error text for the second command
        // is passed through as that command's output.
        String file = menu(dir, cmd("1", "Adr", "show homes"), cmd("2", "Adr", "show incident"));
        assertEquals("\nADR Homes:\ndiag/rdbms/orcl/orcl\n\nERROR: not supported by this stand-in: show incident\n\n",
                     da("-da_agent", file));
    }

    @Test
    void ocmStartCollectStatus() throws Exception
    {
        // The state file is deleted first so that "start" begins from a stopped tool.
        new File(STUBS, "ccr/bin/emCCR.state").delete();
        String file = menu(dir, cmd("1", "Ocm", "start"), cmd("2", "Ocm", "collect"), cmd("3", "Ocm", "status"));
        String out = da("-metric_xml_file", file, "-skip_blank_lines");
        assertTrue(out.contains("em_result=ocm_1|1|Oracle Configuration Manager started\n"), out);
        assertTrue(out.contains("em_result=ocm_3|3|Oracle Configuration Manager is running\n"), out);
        // collect runs before status, so the status no longer reports a last collection of
        // "never".
        assertFalse(out.contains("Last collection: never"), out);
    }

    @Test
    void sqlplusGetsStatementsOnStandardInput() throws Exception
    {
        // Sqlplus arguments are fed to sqlplus on its standard input, and the tool from STUBS
        // echoes each statement after its connect line.
        String file = menu(dir, cmd("1", "Sqlplus", "select 1 from dual;"), cmd("2", "Sqlplus", "select 2 from dual;"));
        assertEquals("\nConnected as: / as sysdba\nSQL> select 1 from dual;\n"
                     + "\nConnected as: / as sysdba\nSQL> select 2 from dual;\n\n", da("-da_agent", file));
    }

    @Test
    void missingToolNamesItsPath() throws Exception
    {
        // The first argument is the Oracle home. With "/nowhere" the error names bin/adrci under
        // that home.
        String out = oracle.sysman.da.Programs.run("/nowhere", null, "oracle.sysman.da.cli.DaAgentCli",
                                                   "-da_agent", menu(dir, cmd("1", "Adr", "show homes")));
        assertTrue(out.startsWith("\nERROR: Cannot run program \"/nowhere/bin/adrci\""), out);
    }
}

/*
 * Tests the RDA command line, run as a separate program through rda() with STUBS as the Oracle
 * home. Collections write files into STUBS/rda/output. clearOutput empties and removes that folder
 * before each test, so every test starts with no collection. One test also runs an RDA menu
 * through da() and checks that a second run reads the files already collected.
 */
package oracle.sysman.da.cli;

import static oracle.sysman.da.Programs.STUBS;
import static oracle.sysman.da.Programs.da;
import static oracle.sysman.da.Programs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RdaCliTest
{
    /**
     * This is the output folder shared by all the tests. Its contents decide what status and
     * summary report.
     */
    private static final File OUTPUT = new File(STUBS, "rda/output");

    private static String rda(String... args) throws Exception
    {
        return run(STUBS, null, "oracle.sysman.da.cli.RdaCli", args);
    }

    @BeforeEach
    void clearOutput()
    {
        File[] files = OUTPUT.listFiles();
        // listFiles returns null when the folder does not exist, as on a first run, and the null
        // check in the loop guard covers that case.
        for (int i = 0; files != null && i < files.length; i++)
        {
            files[i].delete();
        }
        OUTPUT.delete();
    }

    @Test
    void usageAndApplicationHelp() throws Exception
    {
        assertTrue(rda().startsWith("RDA Command Line Interface"));
        assertTrue(rda("-rda_help").contains("-rda_module_list\n"));
        assertTrue(rda("-h").startsWith("RDA application arguments"));
    }

    @Test
    void statusSaysWhatWasLastCollected() throws Exception
    {
        // Before any collection, status reports the folder as missing and the last collection as
        // none. After -rda_collect it names the modules collected.
        assertTrue(rda("-rda_status").contains("missing or not writable\nLast collection: none"));
        rda("-rda_collect");
        String out = rda("-rda_status");
        assertTrue(out.contains("there and writable\nLast collection: OS NET on"), out);
    }

    @Test
    void collectAndSummary() throws Exception
    {
        // Summary fails while there is no output folder. -rda_collect runs the Default profile,
        // which is OS then NET, as listed further down.
        assertTrue(rda("-rda_summary").startsWith("ERROR: No RDA output folder"));
        assertEquals("\nCollected module OS\nCollected module NET\n\n", rda("-rda_collect"));
        String summary = rda("-rda_summary");
        assertTrue(summary.contains("\nRDA_OS_memory_info.txt "), summary);
        // A plain summary lists only file names, and "detail" adds the file contents.
        assertFalse(summary.contains("MemTotal:"), summary);
        assertTrue(rda("-rda_summary", "detail").contains("MemTotal:"));
    }

    @Test
    void listsAndExtendedHelp() throws Exception
    {
        assertEquals("Default      OS NET\nUnix_Memory  OS\n\n", rda("-rda_profile_list"));
        String modules = rda("-rda_module_list");
        assertTrue(modules.startsWith("NET ") && modules.contains("\nOS "), modules);
        // -custom passes its arguments straight to the tool, so -L modules gives the same list as
        // -rda_module_list.
        assertEquals(modules, rda("-custom", "-L", "modules"));
        assertTrue(rda("-rda_extended_help", "OS").startsWith("Module OS: "));
    }

    @Test
    void runModules() throws Exception
    {
        // The names after -rda_run_modules are run in order, and each one leaves its file in
        // OUTPUT.
        assertTrue(rda("-rda_run_modules", "OS", "NET").endsWith("Collected module OS\nCollected module NET\n\n"));
        assertTrue(new File(OUTPUT, "RDA_OS_disk_info.txt").exists());
        assertTrue(new File(OUTPUT, "RDA_NET_interfaces.txt").exists());
        // An unknown module adds an error line for that module.
        assertTrue(rda("-rda_run_modules", "OS", "BAD").contains("ERROR: unknown module BAD\n"));
        // -collect_ocm adds the OCM note after the modules.
        assertTrue(rda("-rda_run_modules", "OS", "NET", "-collect_ocm").endsWith("Collected module OS\nCollected module NET\nWrote the OCM note\n\n"));
        // With no module names the call is rejected with a warning.
        assertTrue(rda("-rda_run_modules", "-collect_ocm").startsWith("WARNING: Need argument(s)"));
    }

    @Test
    void flagsWithoutTheirValueLastDoNotCrash() throws Exception
    {
        // When a flag that needs a value comes last, the run still acts on the earlier flag, or
        // warns, instead of failing.
        assertTrue(rda("-rda_status", "-rda_summary").startsWith("Output folder "));
        assertTrue(rda("-rda_module_list", "-rda_extended_help").startsWith("NET "));
        assertTrue(rda("-rda_status", "-rda_run_modules").startsWith("WARNING: Need argument(s)"));
        assertTrue(rda("-rda_run_profile").startsWith("WARNING: Invalid Command Argument"));
        assertEquals("ERROR: nothing to do\n\n", rda("-custom"));
    }

    @Test
    void runProfileWritesTheOcmNoteOnlyWhenAsked() throws Exception
    {
        // Unix_Memory collects only OS, and the OCM note is written only when -collect_ocm is
        // given.
        assertEquals("Collected module OS\n\n", rda("-rda_run_profile", "Unix_Memory"));
        assertFalse(new File(OUTPUT, "RDA_OCM_note.txt").exists());
        assertEquals("Collected module OS\nWrote the OCM note\n\n", rda("-rda_run_profile", "Unix_Memory", "-collect_ocm"));
        assertTrue(new File(OUTPUT, "RDA_OCM_note.txt").exists());
    }

    @Test
    void memoryMenuShowsExistingOutputTheSecondTime() throws Exception
    {
        // The path is relative to the working directory of the test run.
        String menu = "menus/host.metric.rda.memory.xml";
        // The first run has no output yet, so it collects and prints the memory information.
        assertTrue(da("-da_agent", menu).startsWith("\nMemory information of "));
        Files.writeString(new File(OUTPUT, "RDA_OS_memory_info.txt").toPath(), "kept\n");
        // After the memory file is overwritten, the second run prints its contents ("kept")
        // instead of collecting again. The metric line uses menu id 102.
        assertEquals("em_result=rda_102|1|kept\n\n", da("-metric_xml_file", menu, "-skip_blank_lines"));
    }

    @Test
    void missingOracleHomeNamesThePath() throws Exception
    {
        // With a null home the tool path becomes "/rda/rda.sh", and the error names it.
        String out = run(null, null, "oracle.sysman.da.cli.RdaCli", "-rda_module_list");
        assertTrue(out.startsWith("ERROR: Cannot run program \"/rda/rda.sh\""), out);
    }
}

package oracle.sysman.da;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the programs as a user does, from the project root, and writes menu files for them.
 */
public final class Programs
{
    public static final String STUBS = new File("stubs").getAbsolutePath();

    /**
     * Runs mainClass with args in a new JVM, ORACLE_HOME set to oracleHome (unset when null) and
     * stdin on its standard input; returns standard output and standard error together.
     */
    public static String run(String oracleHome, String stdin, String mainClass, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().remove("ORACLE_HOME");
        if (oracleHome != null)
        {
            pb.environment().put("ORACLE_HOME", oracleHome);
        }
        Process p = pb.start();
        p.getOutputStream().write(stdin == null ? new byte[0] : stdin.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    public static String da(String... args) throws Exception
    {
        return run(STUBS, null, "oracle.sysman.da.cli.DaAgentCli", args);
    }

    /**
     * Writes a menu file with one command for each string of child elements.
     */
    public static String menu(Path dir, String... commands) throws Exception
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<menus><commands>\n");
        for (String c : commands)
        {
            xml.append("<command>").append(c).append("</command>\n");
        }
        Path file = Files.createTempFile(dir, "menu", ".xml");
        Files.writeString(file, xml.append("</commands></menus>\n"));
        return file.toString();
    }

    /**
     * The child elements of one command.
     */
    public static String cmd(String menu, String type, String args)
    {
        return "<command_menu>" + menu + "</command_menu><command_type>" + type
            + "</command_type><command_args>" + args + "</command_args>";
    }
}

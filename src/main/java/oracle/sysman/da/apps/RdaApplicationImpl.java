/*
 * Turns a line of action words into arguments for the rda script under ORACLE_HOME/rda and runs it
 * through OsUtils.runProcess. It returns either what the script printed or the content of a file
 * in the output folder. The two setters change only collection runs, where they add front
 * arguments before runRda puts the script path first. The other public methods send fixed or
 * caller-given arguments through the same runRda path. getSummary reads the output folder without
 * running anything.
 */
package oracle.sysman.da.apps;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.OsUtils;

/**
 * Drives the RDA collection tool, ORACLE_HOME/rda/rda.sh (rda.cmd on Windows), and reads what it
 * left in ORACLE_HOME/rda/output.
 */
public class RdaApplicationImpl
{
    /**
     * When false, which is the default, each collection run gets "-e NO_OCM=1" at the front of its
     * arguments.
     */
    private boolean collectOcm = false;
    /**
     * When true, each collection run gets "-P" at the front of its arguments.
     */
    private boolean packageRda = false;

    public void setCollectOcm(boolean collect)
    {
        collectOcm = collect;
    }

    public void setPackageRda(boolean pack)
    {
        packageRda = pack;
    }

    public static String help()
    {
        return( "RDA application arguments, separated by spaces:\n"
              + "  get_profile_list          - lists the profiles\n"
              + "  get_module_list           - lists the modules\n"
              + "  run_module=MOD[,MOD...]   - collects the modules\n"
              + "  run_profile=PROFILE       - collects the modules of a profile\n"
              + "  collect                   - collects the default modules\n"
              + "  file_output=FILE          - shows output/FILE after the run\n"
              + "  view_existing_output=true - shows output/FILE without a run when it exists\n" );
    }

    private String rdaHome()
    {
        // getOracle_home returns "" when ORACLE_HOME is unset, so the result is then
        // File.separator + "rda".
        return( PropertiesManager.getInstance().getOracle_home() + File.separator + "rda" );
    }

    private File outputDir()
    {
        return( new File(rdaHome(), "output") );
    }

    /**
     * Runs the tool with the given arguments and returns what it printed.
     */
    private String runRda(ArrayList args)
    {
        // OS_NAME is the os.name system property, and any value starting with "Windows" selects
        // the cmd script.
        String tool = Constants.OS_NAME.startsWith("Windows") ? "rda.cmd" : "rda.sh";
        // This inserts into the caller's list, so each caller passes a list of its own.
        args.add(0, rdaHome() + File.separator + tool);
        return( OsUtils.runProcess((String[])args.toArray(new String[0]), null) );
    }

    /**
     * Runs one action, given as space separated arguments (see help()).
     */
    public String runApplication(String args)
    {
        ArrayList rdaArgs = new ArrayList();
        String fileOutput = null;
        boolean viewExisting = false;
        boolean collection = false;

        // Trimming before splitting on runs of spaces keeps leading and repeated spaces from
        // making empty params. An empty line gives one "" param, which matches no branch, so the
        // script then runs with no arguments.
        String[] params = args.trim().split(" +");
        for (int i = 0; i < params.length; i++)
        {
            String param = params[i];
            // A param without '=' gives indexOf -1, so value is the whole param, but only the '='
            // branches read value.
            String value = param.substring(param.indexOf('=') + 1);
            if (param.equals("get_profile_list"))
            {
                rdaArgs.addAll(Arrays.asList("-L", "profiles"));
            }
            else if (param.equals("get_module_list"))
            {
                rdaArgs.addAll(Arrays.asList("-L", "modules"));
            }
            else if (param.startsWith("run_module="))
            {
                collection = true;
                rdaArgs.add("-C");
                // "run_module=A,B" adds -C A B.
                rdaArgs.addAll(Arrays.asList(value.split(",")));
            }
            else if (param.startsWith("run_profile="))
            {
                collection = true;
                // "run_profile=X" adds -p X -C. Arguments follow the order of the words, and
                // unknown words are ignored.
                rdaArgs.addAll(Arrays.asList("-p", value, "-C"));
            }
            else if (param.equals("collect"))
            {
                collection = true;
                rdaArgs.add("-C");
            }
            else if (param.startsWith("file_output="))
            {
                fileOutput = value;
            }
            else if (param.startsWith("view_existing_output="))
            {
                viewExisting = "true".equals(value);
            }
        }
        if (collection && packageRda)
        {
            // -P goes in at index 0 before -e NO_OCM=1 is put in front of it. With both defaults
            // changed, "collect" gives -e NO_OCM=1 -P -C.
            rdaArgs.add(0, "-P");
        }
        if (collection && !collectOcm)
        {
            rdaArgs.addAll(0, Arrays.asList("-e", "NO_OCM=1"));
        }

        // The name is resolved inside the output folder, so "a.txt" becomes
        // ORACLE_HOME/rda/output/a.txt.
        File output = fileOutput == null ? null : new File(outputDir(), fileOutput);
        // The run is skipped only when the file already exists. Otherwise the code goes on to a
        // normal run.
        if (output != null && viewExisting && output.exists())
        {
            return( OsUtils.readFile(output.getPath()) );
        }
        String result = runRda(rdaArgs);
        // If the file exists after the run, even when an earlier run left it there, its content
        // replaces the printed text.
        if (output != null && output.exists())
        {
            result = OsUtils.readFile(output.getPath());
        }
        return( result );
    }

    public String getExtendedHelp(String topic)
    {
        return( runRda(new ArrayList(Arrays.asList("-M", topic))) );
    }

    public String getSetupStatus()
    {
        return( runRda(new ArrayList(Arrays.asList("-c"))) );
    }

    /**
     * Runs the tool with the arguments after the leading "custom".
     */
    public String runCustom(String args)
    {
        String[] params = args.trim().split(" +");
        // subList(1, ...) drops the leading word. With one word, or an empty string that splits to
        // [""], the script runs with no arguments.
        return( runRda(new ArrayList(Arrays.asList(params).subList(1, params.length))) );
    }

    /**
     * Lists the files of the output folder with their sizes; "detail" adds each file's content.
     */
    public String getSummary(String detail)
    {
        File dir = outputDir();
        // listFiles gives null when the folder is missing or is not a directory.
        File[] files = dir.listFiles();
        if (files == null)
        {
            return( "ERROR: No RDA output folder " + dir.getPath() + "\n" );
        }
        // Files sort by their pathnames, so the listing follows name order.
        Arrays.sort(files);
        StringBuffer summary = new StringBuffer("RDA output in " + dir.getPath() + ":\n");
        for (int i = 0; i < files.length; i++)
        {
            summary.append(files[i].getName()).append(" ").append(files[i].length()).append(" bytes\n");
            // Directories are listed with their length, but their content is not read.
            if ("detail".equals(detail) && files[i].isFile())
            {
                summary.append(OsUtils.readFile(files[i].getPath())).append("\n");
            }
        }
        return( summary.toString() );
    }
}

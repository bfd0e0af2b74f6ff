/*
 * Parses a menu XML file with DOM into a list of command tables, whose command_type, command_args
 * and command_menu are what ExecutionEngine.runCommand reads. getCommand looks one up by title or
 * menu name. createCommandObj turns that table's numbered prompt_N entries into Prompt objects.
 * The no-argument constructor leaves the list empty until setupMenuFile is called.
 */
package oracle.sysman.da.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.sysman.da.common.Constants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a DA menu file, menus/commands/command, into one Hashtable a command, keyed by the names of
 * the command's child elements. A platform_cmd is kept only for the running platform, and each
 * prompt is kept as prompt_1, prompt_2, ...
 */
public class DaCliMenuObj
{
    /**
     * Each setupMenuFile call replaces this list and does not add to it.
     */
    private ArrayList commands = new ArrayList();

    public DaCliMenuObj()
    {
    }

    public DaCliMenuObj(String menuFile)
    {
        setupMenuFile(menuFile);
    }

    /**
     * Loads the commands of the file; a missing or malformed file leaves no command.
     */
    public void setupMenuFile(String menuFile)
    {
        // The reset comes first, so a file that fails to parse leaves no commands from an earlier
        // load.
        commands = new ArrayList();
        try
        {
            // getElementsByTagName finds command elements at any depth, in document order.
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                .parse(new File(menuFile)).getElementsByTagName("command");
            for (int x = 0; x < list.getLength(); x++)
            {
                Hashtable command = new Hashtable();
                int prompts = 0;
                for (Node n = list.item(x).getFirstChild(); n != null; n = n.getNextSibling())
                {
                    // Whitespace text and comment nodes between the child elements are skipped.
                    if (n.getNodeType() != Node.ELEMENT_NODE)
                    {
                        continue;
                    }
                    String name  = n.getNodeName();
                    // getTextContent joins all text below the element, so nested markup is
                    // flattened before trimming.
                    String value = n.getTextContent().trim();
                    if ("platform_cmd".equals(name))
                    {
                        String os = ((Element)n).getAttribute("os");
                        // This is a prefix match that ignores case: os="win" matches "Windows 10".
                        // A missing os attribute reads as "" and matches every platform. Where
                        // several match, or child names repeat, the later value overwrites the
                        // earlier one.
                        if (Constants.OS_NAME.toLowerCase().startsWith(os.toLowerCase()))
                        {
                            command.put(name, value);
                        }
                    }
                    else if ("prompt".equals(name))
                    {
                        // Prompts are numbered from 1 in document order, so the keys are always
                        // contiguous.
                        command.put("prompt_" + (++prompts), value);
                    }
                    else
                    {
                        command.put(name, value);
                    }
                }
                commands.add(command);
            }
        }
        catch (Exception e)
        {
            System.err.println("ERROR: Cannot read the menu file " + menuFile + ": " + e.getMessage());
        }
    }

    public ArrayList getCommands()
    {
        return( commands );
    }

    /**
     * The command whose command_title or command_menu is name; an empty Hashtable when none is.
     */
    public Hashtable getCommand(String name)
    {
        for (int x = 0; x < commands.size(); x++)
        {
            Hashtable command = (Hashtable)commands.get(x);
            // A null name never matches. The first command in file order whose title or menu
            // equals name wins.
            if (name != null && (name.equals(command.get("command_title"))
                                 || name.equals(command.get("command_menu"))))
            {
                return( command );
            }
        }
        // An empty table, not null, so lookups on it give null fields.
        return( new Hashtable() );
    }

    public Command createCommandObj(Hashtable command)
    {
        return( new Command(command) );
    }

    /**
     * A command with its prompts, keyed "1", "2", ...
     */
    public static class Command
    {
        private Hashtable prompts = new Hashtable();

        Command(Hashtable command)
        {
            // The loop stops at the first missing number, which with contiguous keys means after
            // the last prompt.
            for (int n = 1; command.get("prompt_" + n) != null; n++)
            {
                prompts.put("" + n, new Prompt((String)command.get("prompt_" + n)));
            }
        }

        public Hashtable getPromptObj()
        {
            return( prompts );
        }
    }

    public static class Prompt
    {
        private String promptText;

        Prompt(String text)
        {
            promptText = text;
        }

        public String getPrompt_text()
        {
            return( promptText );
        }
    }
}

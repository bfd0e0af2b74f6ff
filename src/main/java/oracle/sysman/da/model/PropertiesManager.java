package oracle.sysman.da.model;

import java.util.Hashtable;

/**
 * The one set of DA settings in the process: the DA home, the Oracle home and SID, the UI type and
 * the session wallet of values that commands refer to as %NAME% tokens.
 */
public class PropertiesManager
{
    private static final PropertiesManager instance = new PropertiesManager();

    private String    uiType        = "";
    private Hashtable sessionWallet = new Hashtable();

    private PropertiesManager()
    {
    }

    public static PropertiesManager getInstance()
    {
        return( instance );
    }

    /**
     * The system property, else the environment variable, else null.
     */
    private static String setting(String name)
    {
        String value = System.getProperty(name);
        return( value != null ? value : System.getenv(name) );
    }

    /**
     * DA_HOME, else the current directory.
     */
    public static String getDaHome()
    {
        String home = setting("DA_HOME");
        return( home != null ? home : System.getProperty("user.dir") );
    }

    public String getOracle_home()
    {
        String home = setting("ORACLE_HOME");
        return( home != null ? home : "" );
    }

    public String getORACLE_SID()
    {
        String sid = setting("ORACLE_SID");
        return( sid != null ? sid : "" );
    }

    public void setUI_TYPE(String type)
    {
        uiType = type;
    }

    public String getUI_TYPE()
    {
        return( uiType );
    }

    public void addToSessionWallet(String key, String value)
    {
        sessionWallet.put(key, value);
    }

    /**
     * The value stored under key, or null when there is none.
     */
    public String getSessionWallet(String key)
    {
        return( (String)sessionWallet.get(key) );
    }
}

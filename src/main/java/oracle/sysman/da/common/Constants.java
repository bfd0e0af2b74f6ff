package oracle.sysman.da.common;

import java.io.File;

import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.OsUtils;

import org.apache.log4j.PropertyConfigurator;

/**
 * Base of the DA command line programs: the shared properties manager, the platform values and the
 * logger setup.
 */
public class Constants
{
    public static PropertiesManager propertiesManager = PropertiesManager.getInstance();

    public static final String OS_NAME = System.getProperty("os.name");
    public static final String FS      = File.separator;

    /**
     * Configures log4j from DA_HOME/config/da.properties.
     */
    public void setupLogger(Logger logger)
    {
        PropertyConfigurator.configure(OsUtils.getPropertiesFile(PropertiesManager.getDaHome()
                                       + FS + "config" + FS + "da.properties"));
    }
}

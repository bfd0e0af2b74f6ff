/*
 * Wraps one log4j logger per class; getInstance builds a new wrapper on each call. Info and error
 * messages are built by format from the id and its arguments. The log4j configuration itself comes
 * from Constants.setupLogger.
 */
package oracle.sysman.da.common;

/**
 * DA logger over log4j; a message with a DiagAssistMsgID is logged as the id followed by its
 * arguments.
 */
public class Logger
{
    private final org.apache.log4j.Logger log;

    private Logger(Class cls)
    {
        log = org.apache.log4j.Logger.getLogger(cls);
    }

    public static Logger getInstance(Class cls)
    {
        return( new Logger(cls) );
    }

    public void debug(String msg)
    {
        log.debug(msg);
    }

    public void info(DiagAssistMsgID id, Object[] args)
    {
        log.info(format(id, args));
    }

    public void error(DiagAssistMsgID id, Object[] args)
    {
        log.error(format(id, args));
    }

    private static String format(DiagAssistMsgID id, Object[] args)
    {
        // ERROR with {"x", 3} gives "ERROR: x 3", and null args give "ERROR:".
        StringBuffer msg = new StringBuffer(id.toString()).append(':');
        for (int i = 0; args != null && i < args.length; i++)
        {
            msg.append(' ').append(args[i]);
        }
        return( msg.toString() );
    }
}

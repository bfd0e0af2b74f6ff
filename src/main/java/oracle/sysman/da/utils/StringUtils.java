package oracle.sysman.da.utils;

public class StringUtils
{
    /**
     * True when the string is neither null nor empty.
     */
    public static boolean notEmpty(String str)
    {
        return( str != null && str.length() > 0 );
    }
}

package oracle.sysman.da.security;

/**
 * An SSH connection or command failure.
 */
public class SshException extends Exception
{
    public SshException(String message)
    {
        super(message);
    }
}

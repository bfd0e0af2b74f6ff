package oracle.sysman.da.security;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * Runs commands over SSH with a user and password. Host keys are not checked.
 */
public class DaSSH
{
    private String user;
    private String password;

    public DaSSH(String user, String password, String host)
    {
        this.user     = user;
        this.password = password;
    }

    /**
     * Opens a password session; timeout is in milliseconds, 0 for none.
     */
    public static Session openSession(String user, String password, String host, int port,
                                      int timeout) throws JSchException
    {
        Session session = new JSch().getSession(user, host, port);
        session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(timeout);
        return( session );
    }

    /**
     * Runs cmd over an exec channel of the session, writing its standard output to out and its
     * standard error to err, and returns when the command has ended.
     */
    public static void exec(Session session, String cmd, OutputStream out, OutputStream err)
        throws JSchException, InterruptedException
    {
        ChannelExec channel = (ChannelExec)session.openChannel("exec");
        channel.setCommand(cmd);
        channel.setInputStream(null);
        channel.setOutputStream(out, true);
        channel.setErrStream(err, true);
        channel.connect();
        while (!channel.isClosed())
        {
            Thread.sleep(50);
        }
        channel.disconnect();
    }

    /**
     * Runs cmd on host, port 22, and writes what it printed, standard output then standard error,
     * into the local file out.
     */
    public void executeSshCommand(String host, String cmd, String out) throws SshException, IOException
    {
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        Session session = null;
        try
        {
            session = openSession(user, password, host, 22, 0);
            exec(session, cmd, stdout, stderr);
        }
        catch (JSchException | InterruptedException e)
        {
            throw new SshException(e.getMessage());
        }
        finally
        {
            if (session != null)
            {
                session.disconnect();
            }
        }
        try (FileOutputStream file = new FileOutputStream(out))
        {
            stdout.writeTo(file);
            stderr.writeTo(file);
        }
    }
}

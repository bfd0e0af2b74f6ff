/*
 * Tests SSH execution against an sshd on localhost, both through runRemoteCommand called directly
 * and through SSH-typed menu commands run by da().
 */
package oracle.sysman.da.cli;

import static oracle.sysman.da.Programs.cmd;
import static oracle.sysman.da.Programs.da;
import static oracle.sysman.da.Programs.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs the loopback sshd of stubs/sshd.sh.
 */
class SshTest
{
    @Test
    void runRemoteCommandAppliesTheExports() throws Exception
    {
        // The exports A=1 and B=2 are set before the remote command runs, so echo prints their
        // values after the host name.
        assertEquals("\n" + InetAddress.getLocalHost().getHostName() + "\n1 2\n",
                     new DaAgentCli().runRemoteCommand("localhost", "hostname; echo $A $B",
                                                       new String[] {"A=1", "B=2"}).toString());
        String out = new DaAgentCli().runRemoteCommand("no-such-host.invalid", "hostname").toString();
        // An unresolvable host gives a connect error, and no command output follows it.
        assertTrue(out.startsWith("\nERROR During SSH Connect: ") && !out.contains("1 2"), out);
    }

    @Test
    void sshCommandsOfAMenu(@TempDir Path dir) throws Exception
    {
        // SSH arguments take the form user/password@host followed by the command. The XML entities
        // decode to >&2, so the stderr line e appears in the output. A wrong password fails only
        // that command, with the auth error.
        String file = menu(dir, cmd("1", "SSH", "oracle/PASSWORD_PLACEHOLDER@localhost whoami; echo e &gt;&amp;2"),
                           cmd("2", "SSH", "oracle/wrong@localhost whoami"));
        assertEquals("\noracle\ne\n\nERROR: SSH: Auth fail for methods 'publickey,password'\n\n",
                     da("-da_agent", file));
    }
}

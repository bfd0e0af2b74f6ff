/*
 * Drives Rda2Jsch by feeding a script of requests on its standard input. Each request is a set of
 * NAME='value' header lines, a WRK work file and a "/NAME" line. Each reply is read from the .txt
 * file that matches the work file, and its .tmp must no longer exist by then. One SSH session
 * lasts across the requests, and nothing after /QUIT is answered.
 */
package oracle.sysman.da.rda;

import static oracle.sysman.da.Programs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives Rda2Jsch as its host tool does, against the loopback sshd of stubs/sshd.sh.
 */
class Rda2JschTest
{
    @TempDir
    Path dir;

    /**
     * A request without data: its header lines, its work file WRK=dir/name.tmp and "/NAME".
     */
    private String req(String name, String wrk, String... headers)
    {
        return String.join("\n", headers) + (headers.length > 0 ? "\n" : "")
            + "WRK='" + dir.resolve(wrk + ".tmp") + "'\n/" + name + "\n";
    }

    private String txt(String wrk) throws Exception
    {
        // The .tmp must be gone before the reply is read from the .txt of the same name.
        assertFalse(Files.exists(dir.resolve(wrk + ".tmp")));
        return Files.readString(dir.resolve(wrk + ".txt"));
    }

    @Test
    void requestsOverOneSession() throws Exception
    {
        Files.writeString(dir.resolve("local"), "put me\n");
        String prompt = "PAT='[$#] *$'";
        // The order of the requests matters. EXEC fails before any OPEN, and DEFAULT sets the user
        // and password for the later OPENs. A failing OPEN does not stop the next one, and COLLECT
        // still works after CLOSE and CHOOSE. The #EXEC form takes the lines up to "/" as its
        // command and writes stderr to the ERR file. PUT and then GET copy one file through /tmp
        // and back, and EXEC fails again after LOGOUT.
        String script = req("META", "meta")
            + req("EXEC", "early")
            + req("DEFAULT", "default", "USR='oracle'", "PWD='PASSWORD_PLACEHOLDER'")
            + req("TEST", "test", "HST='127.0.0.1'")
            + req("OPEN", "badopen", "HST='127.0.0.1'", "PWD='wrong'")
            + req("OPEN", "open", "HST='127.0.0.1'", "LIM='10'")
            + req("LOGIN", "login")
            + req("COLLECT", "collect1", "CMD='echo one; echo two'", prompt, "SKP='1'", "CLN='1'")
            + req("COLLECT", "collect2", "CMD='echo three'", prompt, "SKP='1'")
            + req("CLOSE", "close")
            + req("CHOOSE", "choose")
            + req("COLLECT", "collect3", "CMD='echo chosen'", prompt, "SKP='1'")
            + "ERR='" + dir.resolve("exec.err") + "'\nWRK='" + dir.resolve("exec.tmp") + "'\n"
            + "#EXEC\necho first\necho second; echo oops >&2\n/\n"
            + req("PUT", "put", "LOC='" + dir.resolve("local") + "'", "RMT='/tmp/da_put_test'")
            + req("GET", "get", "LOC='" + dir.resolve("got") + "'", "RMT='/tmp/da_put_test'")
            + req("LOGOUT", "logout")
            + req("EXEC", "late")
            + "/QUIT\n"
            + req("META", "never");

        // No Oracle home is passed, and the script is the program's standard input.
        run(null, script, "oracle.sysman.da.rda.Rda2Jsch");

        assertEquals("-api='1.39'\n", txt("meta"));
        assertEquals("ERROR: No session\n", txt("early"));
        assertEquals("OK\n", txt("test"));
        assertEquals("ERROR: Auth fail for methods 'publickey,password'\n", txt("badopen"));
        // Requests that succeed with nothing to report write an empty reply.
        assertEquals("", txt("open") + txt("login") + txt("close") + txt("choose"));
        // Output collected through the prompt session ends its lines with \r\n, while #EXEC output
        // ends them with a plain \n.
        assertEquals("one\r\ntwo\r\n", txt("collect1"));
        assertEquals("three\r\n", txt("collect2"));
        assertEquals("chosen\r\n", txt("collect3"));
        assertEquals("first\nsecond\n", txt("exec"));
        assertEquals("oops\n", Files.readString(dir.resolve("exec.err")));
        assertEquals("put me\n", Files.readString(dir.resolve("got")));
        assertEquals("", txt("put") + txt("get") + txt("logout"));
        assertEquals("ERROR: No session\n", txt("late"));
        // The request after /QUIT is never answered, so its .txt is never created.
        assertFalse(Files.exists(dir.resolve("never.txt")));
    }
}

package io.github.callazo.gitSql;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BashTest {

    @Test
    void runCommandRunsInTheFolderAndSplitsOutputFromErrors(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("it's here.txt"), "content");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();

        new Bash(true, Runtime.getRuntime(), Bash::runShellForOs)
                .runCommand("cat " + Bash.escape("it's here.txt") + " && ls no-such-file",
                        new PrintStream(out), new PrintStream(err), dir);

        assertEquals("content", out.toString().strip());
        assertTrue(err.toString().contains("no-such-file"));
    }

    @Test
    void staticHelpers() {
        assertEquals("'it'\\''s'", Bash.escape("it's"));
        assertEquals("abc", Bash.decode("'abc'"));
        assertEquals("abc", Bash.decode("\"abc\""));
        assertEquals("'abc", Bash.decode("'abc"));

        String posix = Bash.toAbsolutePosix(Path.of("/tmp/a/../b"));
        assertTrue(posix.endsWith("/tmp/b"));
        assertFalse(posix.contains(".."));

        StringBuffer buf = new StringBuffer();
        Bash.append(buf, "a");
        Bash.append(buf, "b");
        assertEquals("a" + System.lineSeparator() + "b", buf.toString());
    }
}

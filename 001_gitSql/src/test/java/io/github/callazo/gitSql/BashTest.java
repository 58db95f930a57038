/*
 * Checks Bash against a real shell. runCommand runs in the given folder, sends standard output and
 * errors to separate streams, and finishes even when a large amount of error output comes before
 * any normal output. The static helpers quote and unquote shell words, give a normalised absolute
 * POSIX path, and join lines with the platform separator.
 */
package io.github.callazo.gitSql;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BashTest {

    @Test
    void runCommandRunsInTheFolderAndSplitsOutputFromErrors(@TempDir Path dir) throws Exception {
        // The apostrophe and space in the name let cat succeed only if Bash.escape quotes the
        // whole name as one word.
        Files.writeString(dir.resolve("it's here.txt"), "content");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();

        // cat succeeds and ls fails, so a single call produces text on both out and err.
        new Bash(true, Runtime.getRuntime(), Bash::runShellForOs)
                .runCommand("cat " + Bash.escape("it's here.txt") + " && ls no-such-file",
                        new PrintStream(out), new PrintStream(err), dir);

        assertEquals("content", out.toString().strip());
        assertTrue(err.toString().contains("no-such-file"));

        // more errors than a pipe holds, written before any output
        ByteArrayOutputStream moreOut = new ByteArrayOutputStream();
        ByteArrayOutputStream moreErr = new ByteArrayOutputStream();
        // The preemptive timeout turns a hang, such as one stream left unread while the other
        // fills, into a test failure.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new Bash(true, Runtime.getRuntime(), Bash::runShellForOs)
                .runCommand("head -c 200000 /dev/zero | tr '\\0' e >&2; echo done",
                        new PrintStream(moreOut), new PrintStream(moreErr), dir));
        assertEquals("done", moreOut.toString().strip());
        // tr turns each of the 200000 zero bytes into an e, so stderr holds exactly 200000
        // characters.
        assertEquals(200000, moreErr.toString().strip().length());
    }

    @Test
    void staticHelpers() {
        // The quote closes, an escaped quote follows, and the quote reopens: it's becomes
        // 'it'\''s'.
        assertEquals("'it'\\''s'", Bash.escape("it's"));
        assertEquals("abc", Bash.decode("'abc'"));
        assertEquals("abc", Bash.decode("\"abc\""));
        // An unmatched quote is left as it is.
        assertEquals("'abc", Bash.decode("'abc"));

        // The a/.. step is removed, so the result ends in /tmp/b; endsWith leaves room for any
        // prefix the conversion adds.
        String posix = Bash.toAbsolutePosix(Path.of("/tmp/a/../b"));
        assertTrue(posix.endsWith("/tmp/b"));
        assertFalse(posix.contains(".."));

        StringBuffer buf = new StringBuffer();
        Bash.append(buf, "a");
        Bash.append(buf, "b");
        // append puts the separator between entries, not after the last one.
        assertEquals("a" + System.lineSeparator() + "b", buf.toString());
    }
}

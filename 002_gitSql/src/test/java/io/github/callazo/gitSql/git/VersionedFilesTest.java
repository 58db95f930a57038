/*
 * Checks VersionedFiles as a FileSystem over a RemoteOrigin clone. It writes, patches, reads,
 * erases, finds and runs commands, and works through sub trees. flush commits and pushes, so
 * remote trunk changes only after it. A read-only instance still accepts writes, but neither its
 * flush nor a sub tree's flush moves the remote or the clone's head.
 */
package io.github.callazo.gitSql.git;

import io.github.callazo.gitSql.FileSystem;
import io.github.callazo.gitSql.FileSystemUtils;
import io.github.callazo.gitSql.Repos;
import io.github.zebin.javabash.sandbox.PosixPath;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static io.github.callazo.gitSql.Repos.commit;
import static io.github.callazo.gitSql.Repos.sh;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionedFilesTest {

    @TempDir
    Path dir;
    Repos repos;
    RemoteOrigin origin;

    @BeforeEach
    void setUp() {
        repos = new Repos(dir);
        commit(repos.seed, 1_700_000_000L, "a.txt", "a", "d/old.txt", "old");
        origin = repos.origin();
    }

    @AfterEach
    void tearDown() throws Exception {
        repos.close();
    }

    /**
     * Closes the writer after writing, so each put or patch is finished before the next step.
     */
    private static void write(Writer writer, String text) throws Exception {
        try (writer) {
            writer.write(text);
        }
    }

    @Test
    void filesOfACloneAreFlushedToTheRemote() throws Exception {
        VersionedFiles files = new VersionedFiles(false, origin, repos.term);
        write(files.put(Path.of("d/x.json")), "{}");
        write(files.patch(Path.of("d/x.json")), "\n");
        assertEquals("{}", FileSystemUtils.loadFile(files.get(Path.of("d/x.json"))));
        assertTrue(files.exists(Path.of("d/x.json")));
        assertTrue(files.isDir(Path.of("d")));
        // erase returns true for an existing file, and the file is gone right away, before any
        // flush.
        assertTrue(files.erase(Path.of("a.txt")));
        assertFalse(files.exists(Path.of("a.txt")));

        List<Path> found = new ArrayList<>();
        // find visits paths relative to the clone root. The lambda returns true for .git entries
        // without collecting them and collects everything else. Since a.txt was erased, only d and
        // its files remain.
        files.find(p -> p.startsWith(".git") || found.add(p));
        assertEquals(List.of(Path.of("d"), Path.of("d/old.txt"), Path.of("d/x.json")),
                found.stream().sorted().toList());

        StringBuilder out = new StringBuilder();
        // run runs a shell command in the clone root, gives exit code 0, and sends each output
        // line to the callbacks.
        assertEquals(0, files.run("ls d", out::append, out::append));
        assertEquals(List.of("old.txt", "x.json"), out.toString().lines().toList());

        // The sub tree resolves paths under d.
        FileSystem sub = files.subTree(Path.of("d"));
        assertEquals("old", FileSystemUtils.loadFile(sub.get(Path.of("old.txt"))));

        files.flush();
        assertEquals("{}", sh(repos.remote, "git show trunk:d/x.json"));
        // After flush, the remote has x.json and no longer has a.txt.
        assertEquals("d/old.txt\nd/x.json", sh(repos.remote, "git ls-tree -r --name-only trunk"));

        // A sub tree may name a folder that does not exist yet, and flushing the sub tree pushes
        // its files.
        FileSystem posixSub = files.subTree(PosixPath.ofPosix("e"));
        write(posixSub.put(Path.of("y.txt")), "y");
        posixSub.flush();
        assertEquals("y", sh(repos.remote, "git show trunk:e/y.txt"));

        assertTrue(files.erase(Path.of("d/old.txt")));
        files.flush();
        // Erasing then flushing removes d/old.txt from the remote too.
        assertEquals("d/x.json\ne/y.txt", sh(repos.remote, "git ls-tree -r --name-only trunk"));
    }

    @Test
    void readOnlyFlushCommitsNothing() throws Exception {
        String head = sh(repos.remote, "git rev-parse trunk");
        // Read-only: both flushes below leave remote trunk and the clone's HEAD at the same hash.
        VersionedFiles files = new VersionedFiles(true, origin, repos.term);
        write(files.put(Path.of("z.txt")), "z");
        files.flush();
        FileSystem posixSub = files.subTree(PosixPath.ofPosix("e"));
        write(posixSub.put(Path.of("y.txt")), "y");
        posixSub.flush();
        assertEquals(head, sh(repos.remote, "git rev-parse trunk"));
        assertEquals(head, sh(origin.getRoot(), "git rev-parse HEAD"));
    }
}

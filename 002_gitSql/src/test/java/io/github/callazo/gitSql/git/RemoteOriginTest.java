/*
 * Follows one RemoteOrigin through its life. It clones once into a single remote_ folder inside
 * dir, however often getRoot is called, then lists branches, pulls and pushes. Shell commands run
 * in the clone without moving the shared file manager, and close deletes the clone. An origin at a
 * missing path fails only when first used.
 */
package io.github.callazo.gitSql.git;

import io.github.callazo.gitSql.Repos;
import io.github.zebin.javabash.sandbox.PosixPath;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import static io.github.callazo.gitSql.Repos.commit;
import static io.github.callazo.gitSql.Repos.sh;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RemoteOriginTest {

    @TempDir
    Path dir;
    Repos repos;

    @BeforeEach
    void setUp() {
        repos = new Repos(dir);
    }

    @AfterEach
    void tearDown() throws Exception {
        repos.close();
    }

    @Test
    void clonesOnceListsPullsPushesAndCleansUp() throws Exception {
        String first = commit(repos.seed, 1_700_000_000L, "a.txt", "a");
        sh(repos.seed, "git branch feature");
        String trunk = commit(repos.seed, 1_700_000_100L, "a.txt", "b");
        RemoteOrigin origin = new RemoteOrigin(repos.publish(), repos.fm, new GitAuth() {
        });

        Path root = origin.getRoot();
        // Repeated getRoot calls give the same clone, and only one remote_ folder exists.
        assertEquals(root, origin.getRoot());
        assertEquals(dir, root.getParent());
        try (var clones = Files.list(dir)) {
            assertEquals(1, clones.filter(p -> p.getFileName().toString().startsWith("remote_")).count());
        }
        // feature was branched before the second commit, so its head is first.
        assertEquals(Map.of("trunk", trunk, "feature", first),
                origin.listBranches().collect(Collectors.toMap(BranchHead::getName, BranchHead::getHash)));

        String pulled = commit(repos.seed, 1_700_000_200L, "b.txt", "pulled");
        sh(repos.seed, "git push -q");
        origin.pull();
        assertEquals("pulled", Files.readString(root.resolve("b.txt")));

        // The terminal runs inside the clone, as the pwd check below confirms, so the commit is
        // made there.
        origin.withTerminal(t -> t.eval("echo pushed > c.txt && git add c.txt && git commit -q -m c"));
        origin.push();
        assertEquals("pushed", sh(repos.remote, "git show trunk:c.txt"));
        // The push lands on top of the pulled commit, with nothing lost in between.
        assertEquals(pulled, sh(repos.remote, "git rev-parse trunk~1"));

        AtomicReference<String> pwd = new AtomicReference<>();
        origin.withTerminal(t -> pwd.set(t.eval("pwd")));
        assertEquals(root.toString(), pwd.get());
        assertEquals(root, origin.getLocal().getRoot());
        // withTerminal leaves the file manager in dir.
        assertEquals(PosixPath.of(dir), repos.fm.getCurrent());

        origin.close();
        // close deletes the clone and leaves the file manager where it was.
        assertFalse(Files.exists(root));
        assertEquals(PosixPath.of(dir), repos.fm.getCurrent());

        RemoteOrigin missing = new RemoteOrigin(dir.resolve("missing").toString(), repos.fm, new GitAuth() {
        });
        // Building the origin does not fail; listing branches does.
        assertThrows(RuntimeException.class, missing::listBranches);
    }
}

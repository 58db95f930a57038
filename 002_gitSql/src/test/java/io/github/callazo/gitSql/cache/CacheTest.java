/*
 * Tests the caching proxies over a real repository. A seed gets two commits on trunk, is published
 * as a bare remote, and is cloned by RemoteOrigin. The tests then change the clone's root behind
 * the proxies' backs with git commands and direct file writes. GitFsCacheProxy keeps giving its
 * earlier answers until a call through it, such as seek, setBranch, reset or pull, moves the
 * state. Its directory tree ignores outside writes but shows its own. FileManagerCacheProxy caches
 * per key, so switching the key shows the disk as it now is.
 */
package io.github.callazo.gitSql.cache;

import io.github.callazo.gitSql.FileSystemUtils;
import io.github.callazo.gitSql.Repos;
import io.github.callazo.gitSql.git.Commit;
import io.github.callazo.gitSql.git.RemoteOrigin;
import io.github.zebin.javabash.sandbox.DirectoryTree;
import io.github.zebin.javabash.sandbox.PosixPath;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import static io.github.callazo.gitSql.Repos.commit;
import static io.github.callazo.gitSql.Repos.sh;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CacheTest {

    static final PosixPath A = PosixPath.ofPosix("a.txt");
    static final PosixPath NEW = PosixPath.ofPosix("new.txt");

    @TempDir
    Path dir;
    Repos repos;
    String first;
    String second;
    RemoteOrigin origin;
    Path root;

    @BeforeEach
    void setUp() {
        repos = new Repos(dir);
        // Fixed epoch seconds give each commit a known date; the second is 100 seconds later and
        // so lists first.
        first = commit(repos.seed, 1_700_000_000L, "a.txt", "1");
        second = commit(repos.seed, 1_700_000_100L, "a.txt", "2");
        // origin publishes the seed and gives a clone whose root the tests then edit directly.
        origin = repos.origin();
        root = origin.getRoot();
    }

    @AfterEach
    void tearDown() throws Exception {
        repos.close();
    }

    private static String read(DirectoryTree tree, PosixPath file) {
        return FileSystemUtils.loadFile(tree.get(file));
    }

    @Test
    void gitFsProxyAnswersFromItsCacheUntilToldOtherwise() {
        // The AtomicReference is passed as FileManagerCacheProxy's key is below, and it stays
        // trunk throughout this test.
        GitFsCacheProxy proxy = GitFsCacheProxy.cachedProxy(origin, new AtomicReference<>("trunk"));
        assertEquals(Optional.of("trunk"), proxy.getBranch());
        assertEquals(List.of(second, first), proxy.listCommits().map(Commit::getHash).toList());

        // The branch and commit are made straight in the root, not through the proxy, so the
        // asserts that follow still expect trunk and two commits.
        sh(root, "git checkout -q -b behind");
        String third = commit(root, 1_700_000_200L, "b.txt", "b");
        assertEquals(Optional.of("trunk"), proxy.getBranch());
        assertEquals(List.of(second, first), proxy.listCommits().map(Commit::getHash).toList());

        // Seeking a hash detaches HEAD, so the branch reads HEAD. setBranch then reports behind,
        // with its three commits.
        proxy.seek(second);
        assertEquals(Optional.of("HEAD"), proxy.getBranch());
        proxy.setBranch("behind");
        assertEquals(Optional.of("behind"), proxy.getBranch());
        assertEquals(List.of(third, second, first), proxy.listCommits().map(Commit::getHash).toList());

        // A fourth commit made outside stays unseen (count 3) until reset refreshes what
        // listCommits returns.
        String fourth = commit(root, 1_700_000_300L, "b.txt", "c");
        assertEquals(3, proxy.listCommits().count());
        proxy.reset();
        assertEquals(fourth, proxy.listCommits().findFirst().get().getHash());
    }

    @Test
    void directoryProxyCachesPerKeyAndDropsWrittenPaths() throws Exception {
        GitFsCacheProxy proxy = GitFsCacheProxy.cachedProxy(origin, new AtomicReference<>("trunk"));
        DirectoryTree tree = proxy.getDirectory();
        assertEquals("2", read(tree, A));
        assertFalse(tree.exists(NEW));
        // The root listing includes .git, which the filter removes, leaving only a.txt.
        assertEquals(List.of(A), tree.list(PosixPath.ofPosix("")).filter(p -> !p.getEnd().equals(".git")).toList());

        // Direct writes are not picked up: a.txt still reads 2 and new.txt is still absent.
        Files.writeString(root.resolve("a.txt"), "behind");
        Files.writeString(root.resolve("new.txt"), "behind");
        assertEquals("2", read(tree, A));
        assertFalse(tree.exists(NEW));
        assertEquals(1, tree.list(PosixPath.ofPosix("")).filter(p -> !p.getEnd().equals(".git")).count());

        // Writes through the tree show at once: put replaces a.txt with 3 and patch creates
        // new.txt, giving 2 entries.
        try (Writer writer = tree.put(A)) {
            writer.write("3");
        }
        assertEquals("3", read(tree, A));
        try (Writer writer = tree.patch(NEW)) {
            writer.write("+");
        }
        assertTrue(tree.exists(NEW));
        assertEquals(2, tree.list(PosixPath.ofPosix("")).filter(p -> !p.getEnd().equals(".git")).count());

        // commit and push send the change to trunk on the remote. seek(first) then shows the old
        // 1, and setBranch back to trunk shows the committed 3.
        proxy.commit();
        proxy.push();
        proxy.seek(first);
        assertEquals("1", read(tree, A));
        proxy.setBranch("trunk");
        assertEquals("3", read(tree, A));

        // The seed pulls the pushed commit first so its own push is a fast-forward. proxy.pull
        // then brings in p.txt, making 3 entries.
        sh(repos.seed, "git pull -q && echo pulled > p.txt && git add p.txt && git commit -q -m p && git push -q");
        proxy.pull();
        assertEquals(3, tree.list(PosixPath.ofPosix("")).filter(p -> !p.getEnd().equals(".git")).count());
    }

    @Test
    void fileManagerProxyCachesPerKeyAndDropsOnWrite() throws Exception {
        AtomicReference<String> key = new AtomicReference<>("k");
        FileManagerCacheProxy proxy = FileManagerCacheProxy.cachedProxy(repos.fm, key);
        PosixPath file = PosixPath.of(root.resolve("a.txt"));
        assertEquals("2", proxy.read(file));
        assertTrue(proxy.fileExists(file));
        // Each count subtracts one entry beyond the files, so 1 here means a.txt alone.
        assertEquals(1, proxy.list(PosixPath.of(root)).size() - 1);

        Files.writeString(root.resolve("a.txt"), "behind");
        Files.writeString(root.resolve("b.txt"), "behind");
        assertEquals("2", proxy.read(file));
        assertEquals(1, proxy.list(PosixPath.of(root)).size() - 1);
        // Under a new key the earlier answers are not reused, so the direct writes now show: the
        // content behind and two files.
        key.set("other");
        assertEquals("behind", proxy.read(file));
        assertEquals(2, proxy.list(PosixPath.of(root)).size() - 1);

        // write replaces and append adds, and each result is read back at once under the same key:
        // w, then wa.
        try (Writer writer = proxy.write(file)) {
            writer.write("w");
        }
        assertEquals("w", proxy.read(file));
        try (Writer writer = proxy.append(file)) {
            writer.write("a");
        }
        assertEquals("wa", proxy.read(file));
        // removeFile reports true, and afterwards the file reads as gone and the count is back to
        // 1.
        assertTrue(proxy.removeFile(file));
        assertFalse(proxy.fileExists(file));
        assertEquals(1, proxy.list(PosixPath.of(root)).size() - 1);

        // go returns the folder it moved to and goUp returns the parent, dir; getCurrent agrees
        // with the last move.
        assertEquals(PosixPath.of(root), proxy.go(PosixPath.of(root)));
        assertEquals(PosixPath.of(dir), proxy.goUp());
        assertEquals(PosixPath.of(dir), proxy.getCurrent());
    }
}

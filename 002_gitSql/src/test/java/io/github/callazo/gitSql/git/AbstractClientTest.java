/*
 * Checks the GitFs operations that RemoteOrigin and LocalSource share. The remote's trunk holds
 * first and second, and the branch other starts at first with one commit whose two file names
 * contain spaces. The tests cover history and diffs, committing and resetting files written
 * through getDirectory, copying, merging and rebasing branches, and forced push, upstream and
 * origin settings. The last part includes a fresh LocalSource that starts with no remote.
 */
package io.github.callazo.gitSql.git;

import io.github.callazo.gitSql.Repos;
import io.github.zebin.javabash.sandbox.PosixPath;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import static io.github.callazo.gitSql.Repos.commit;
import static io.github.callazo.gitSql.Repos.sh;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The GitFs API that AbstractClient gives RemoteOrigin and LocalSource.
 */
class AbstractClientTest {

    @TempDir
    Path dir;
    Repos repos;
    String first;
    String second;
    String other;
    RemoteOrigin origin;
    Path root;

    @BeforeEach
    void setUp() {
        repos = new Repos(dir);
        // other is branched from this commit, so trunk's later commit never reaches other's
        // commit.
        first = commit(repos.seed, 1_700_000_000L, "a.txt", "1");
        sh(repos.seed, "git checkout -q -b other");
        // Names with spaces check that diffs keep whole file names.
        other = commit(repos.seed, 1_700_000_050L, "c 1.txt", "c", "c 2.txt", "c");
        sh(repos.seed, "git checkout -q trunk");
        // This commit's time becomes origin.getTimestamp, because it is the trunk head.
        second = commit(repos.seed, 1_700_000_100L, "a.txt", "2", "b.txt", "b");
        origin = repos.origin();
        root = origin.getRoot();
    }

    @AfterEach
    void tearDown() throws Exception {
        repos.close();
    }

    /**
     * Maps each changed file to its git status letter, such as M or A.
     */
    private static Map<String, String> changes(java.util.stream.Stream<? extends Change> changes) {
        return changes.collect(Collectors.toMap(Change::getFile, Change::getType));
    }

    @Test
    void history() throws Exception {
        assertEquals(List.of(second, first), origin.listCommits().map(Commit::getHash).toList());
        assertEquals(Instant.ofEpochSecond(1_700_000_100L), origin.getTimestamp());

        // seek checks out the old content, and setBranch("trunk") brings back the head's a.txt.
        origin.seek(first);
        assertEquals("1", Files.readString(root.resolve("a.txt")));
        origin.setBranch("trunk");
        assertEquals("2", Files.readString(root.resolve("a.txt")));

        assertTrue(origin.contains(first));
        // other's commit is not reachable from trunk.
        assertFalse(origin.contains(other));

        // The one-argument form diffs from the given commit to the current head: a.txt is modified
        // and b.txt added.
        assertEquals(Map.of("a.txt", "M", "b.txt", "A"), changes(origin.getChanges(first)));
        assertEquals(Map.of("c 1.txt", "A", "c 2.txt", "A"), changes(origin.getChanges(second, other)));

        Files.writeString(root.resolve("a.txt"), "unstaged");
        // An unstaged edit is listed as M by the status parser.
        origin.withTerminal(t -> assertEquals(List.of(Change.builder().type("M").file("a.txt").build()),
                GitBindings.listStatus(t).toList()));
    }

    @Test
    void writtenFilesAreCommittedAndResetDropsChanges() throws Exception {
        // Each writer is closed before commit, so both the new file under a new folder and the
        // change to a.txt are taken.
        try (Writer w = origin.getDirectory().put(PosixPath.ofPosix("new/n.txt"))) {
            w.write("n");
        }
        try (Writer w = origin.getDirectory().patch(PosixPath.ofPosix("a.txt"))) {
            w.write("+");
        }
        origin.commit();
        // One commit holds both changes, listed with their status letters.
        assertEquals("M\ta.txt\nA\tnew/n.txt", sh(root, "git show --format= --name-status HEAD"));

        Files.writeString(root.resolve("b.txt"), "changed");
        // reset drops uncommitted edits to tracked files.
        origin.reset();
        assertEquals("b", Files.readString(root.resolve("b.txt")));
    }

    @Test
    void branchesCopyMergeAndRebase() {
        assertEquals(Optional.of("trunk"), origin.getBranch());
        // copy creates feature at trunk's head without switching to it.
        origin.copy("trunk", "feature");
        assertEquals(Map.of("trunk", second, "feature", second), origin.getLocal().listBranches()
                .collect(Collectors.toMap(BranchHead::getName, BranchHead::getHash)));

        origin.setBranch("feature");
        assertEquals(Optional.of("feature"), origin.getBranch());
        String feature = commit(root, 1_700_000_200L, "f.txt", "f");
        origin.setBranch("trunk");
        // feature is ahead of trunk, so after the merge trunk points at feature's commit.
        origin.merge(feature);
        assertEquals(feature, sh(root, "git rev-parse trunk"));

        origin.setBranch("other");
        // other's commit after first is replayed onto trunk's head. other stays checked out, with
        // feature as its parent.
        origin.rebase("trunk", first, "other");
        assertEquals(Optional.of("other"), origin.getBranch());
        assertTrue(origin.contains(feature));
        assertEquals(feature, sh(root, "git rev-parse other~1"));
    }

    @Test
    void origins() {
        // The amend rewrites the pushed head, yet push(true) still moves remote trunk to the
        // amended hash.
        sh(root, "git commit -q --amend -m amended");
        origin.push(true);
        assertEquals(sh(root, "git rev-parse HEAD"), sh(repos.remote, "git rev-parse trunk"));

        origin.copy("trunk", "feature");
        // After setUpstream, feature exists on the remote at the local hash and tracks
        // origin/feature.
        origin.setUpstream("feature", "origin");
        assertEquals(Optional.of("origin/feature"), origin.getUpstream("feature"));
        assertEquals(sh(root, "git rev-parse feature"), sh(repos.remote, "git rev-parse feature"));
        assertEquals(Optional.of(repos.remote.toString()), origin.getOrigin());
        assertEquals(PosixPath.of(root), origin.getLocation());

        Path fresh = dir.resolve("fresh");
        sh(dir, "git init -q fresh");
        // A repository with no remote gives empty results for both origin and upstream.
        LocalSource local = new LocalSource(fresh, repos.fm);
        assertEquals(Optional.empty(), local.getOrigin());
        assertEquals(Optional.empty(), local.getUpstream("trunk"));
        local.setOrigin(repos.remote.toString());
        assertEquals(Optional.of(repos.remote.toString()), local.getOrigin());
        // Once an origin is set, fetch brings in origin/trunk at the remote's hash.
        local.fetch();
        assertEquals(sh(repos.remote, "git rev-parse trunk"), sh(fresh, "git rev-parse origin/trunk"));
    }
}

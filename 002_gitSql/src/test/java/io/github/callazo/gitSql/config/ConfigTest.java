/*
 * Checks the configuration layer against a throwaway git setup. setUp seeds two trunk commits
 * holding conf.properties at the root, in app and in app/db, then clones them into a RemoteOrigin;
 * tearDown closes the Repos. The first test checks how ConfigTree reads leafs and folds properties
 * from the root down. The second checks how ConfigVersions reads history, diffs two commits and
 * then commits, pushes and updates. The third checks how RequestTree branches, rebases and merges
 * through clones built by a factory, restoring the file manager's directory each time.
 */
package io.github.callazo.gitSql.config;

import io.github.callazo.gitSql.Repos;
import io.github.callazo.gitSql.git.GitAuth;
import io.github.callazo.gitSql.git.GitFs;
import io.github.callazo.gitSql.git.RemoteOrigin;
import io.github.zebin.javabash.sandbox.PosixPath;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import static io.github.callazo.gitSql.Repos.commit;
import static io.github.callazo.gitSql.Repos.sh;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A remote whose trunk holds conf.properties at the root, in app and in app/db, over two commits.
 */
class ConfigTest {

    /**
     * Base commit time in epoch seconds. Later commits use T + 100, T + 200 and T + 300, so their
     * times rise in order, and the bottom version's created time equals T.
     */
    static final long T = 1_700_000_000L;
    /**
     * The empty path is the leaf for the conf.properties at the repository root.
     */
    static final PosixPath ROOT = PosixPath.ofPosix("");
    static final PosixPath APP = PosixPath.ofPosix("app");
    static final PosixPath DB = PosixPath.ofPosix("app/db");
    static final PosixPath WEB = PosixPath.ofPosix("web");

    @TempDir
    Path dir;
    Repos repos;
    String first;
    String second;
    RemoteOrigin origin;

    @BeforeEach
    void setUp() {
        repos = new Repos(dir);
        // The first commit writes all three files. The second rewrites only app and app/db, so the
        // root keeps name=root and level=0 in both versions.
        first = commit(repos.seed, T, "conf.properties", "name=root\nlevel=0\n",
                "app/conf.properties", "level=1\nport=80\n", "app/db/conf.properties", "level=2\n");
        second = commit(repos.seed, T + 100, "app/conf.properties", "level=1\nport=81\n",
                "app/db/conf.properties", "level=2\nuser=u\n");
        // The clone is made after both commits, so the trunk head it sees is the second commit.
        origin = repos.origin();
    }

    @AfterEach
    void tearDown() throws Exception {
        repos.close();
    }

    /**
     * Flattens each Change to "before>after". A property added between versions has a null before,
     * which prints as "null", as in "null>u".
     */
    private static <K> Map<K, String> changes(Map<K, ConfigHistory.Change<String>> changes) {
        return changes.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                e -> e.getValue().getBefore() + ">" + e.getValue().getAfter()));
    }

    /**
     * Builds the (leaf, property) pair that keys the exploded maps.
     */
    private static Map.Entry<PosixPath, String> key(PosixPath leaf, String key) {
        return new AbstractMap.SimpleEntry<>(leaf, key);
    }

    @Test
    void configTreeReadsLeafsAndRewritesProperties() throws Exception {
        ConfigTree tree = new ConfigTree(origin.getDirectory());
        // The leafs are the folders that hold a conf.properties file. WEB has none yet, so it is
        // absent.
        assertEquals(Set.of(ROOT, APP, DB), tree.getLeafs().collect(Collectors.toSet()));
        // getProperties gives only app's own file, without anything inherited from the root.
        assertEquals(Map.of("level", "1", "port", "81"), tree.getProperties(APP));
        // Effective properties fold root, then app, then db, with deeper leafs winning: level goes
        // 0, 1, 2 and ends at 2. Port comes from app, user from db and name from the root.
        assertEquals(Map.of("name", "root", "level", "2", "port", "81", "user", "u"), tree.getEffectiveProperties(DB));
        assertEquals("81", tree.getEffectiveProperty(DB, "port"));

        // Returns the value that was replaced, or empty when the key is new, as with alpha.
        assertEquals(Optional.of("81"), tree.setProperty(APP, "port", "82"));
        assertEquals(Optional.empty(), tree.setProperty(APP, "alpha", "a"));
        // The file is rewritten with keys in sorted order, so alpha comes before level.
        assertEquals("alpha=a\nlevel=1\nport=82\n", Files.readString(origin.getRoot().resolve("app/conf.properties")));
        // Setting a property on a leaf with no file creates web/conf.properties.
        assertEquals(Optional.empty(), tree.setProperty(WEB, "x", "1"));
        assertEquals("x=1\n", Files.readString(origin.getRoot().resolve("web/conf.properties")));

        // Returns the removed value and rewrites the file without that key.
        assertEquals(Optional.of("a"), tree.deleteProperty(APP, "alpha"));
        assertEquals("level=1\nport=82\n", Files.readString(origin.getRoot().resolve("app/conf.properties")));
    }

    @Test
    void configVersionsReadHistoryAndPublishChanges() {
        ConfigVersions versions = new ConfigVersions(origin, new ConfigTree(origin.getDirectory()));
        // Versions are listed newest first.
        assertEquals(List.of(second, first), versions.listVersions().map(ConfigHistory.PropertiesVersion::getVersionHash).toList());
        assertEquals(second, versions.topVersion().get().getVersionHash());
        assertEquals(first, versions.bottomVersion().get().getVersionHash());
        assertEquals(T, versions.bottomVersion().get().getCreatedEpochSec());

        // At the first commit, db inherits port 80 from app and has no user yet.
        assertEquals(Map.of("name", "root", "level", "2", "port", "80"), versions.getEffectiveState(first, DB));
        // Reading an older version leaves the clone on trunk; this is checked again after each
        // historical read below.
        assertEquals(Optional.of("trunk"), origin.getBranch());
        assertEquals(Map.of("name", "root", "level", "1", "port", "80"), versions.getEffectiveProperties(first, APP));
        assertEquals(Map.of("level", "1", "port", "80"), versions.getProperties(first, APP));
        assertEquals(Optional.of("trunk"), origin.getBranch());
        assertEquals("80", versions.getExplodedState(first).get(key(DB, "port")));
        assertEquals(Optional.of("trunk"), origin.getBranch());

        // Exploded changes are per leaf and effective. DB shows port 80>81 although db's own file
        // never held a port. The root did not change, so it is absent.
        assertEquals(Map.of(key(APP, "port"), "80>81", key(DB, "port"), "80>81", key(DB, "user"), "null>u"),
                changes(versions.getExplodedChanges(first, second)));
        // Own-file changes only: db's inherited port change drops out, while its own user line
        // stays.
        assertEquals(Map.of(key(APP, "port"), "80>81", key(DB, "user"), "null>u"), changes(versions.getChanges(first, second)));
        assertEquals(Map.of("port", "80>81", "user", "null>u"), changes(versions.getEffectiveChanges(DB, first, second)));
        // These are the leafs with any exploded change between the two versions.
        assertEquals(Set.of(APP, DB), versions.getExplodedLeafChanges(first, second));

        // setProperty, commit and push must run in this order before the remote shows
        // web/conf.properties.
        versions.setProperty(WEB, "x", "1");
        versions.commit();
        versions.push();
        assertEquals("x=1", sh(repos.remote, "git show trunk:web/conf.properties"));

        // The seed pulls first, so that its push below lands on top of the web commit without
        // being rejected.
        sh(repos.seed, "git pull -q");
        String pushed = commit(repos.seed, T + 200, "conf.properties", "name=other\n");
        sh(repos.seed, "git push -q");
        // update brings in the new head. The root file now reads name=other, which app inherits.
        versions.update();
        assertEquals(pushed, versions.topVersion().get().getVersionHash());
        assertEquals("other", versions.getEffectiveProperty(APP, "name"));
    }

    @Test
    void requestTreeBranchesRebasesAndMerges() throws Exception {
        // Records every RemoteOrigin the factory builds, so the clone made for a later merge can
        // be inspected.
        List<RemoteOrigin> created = new ArrayList<>();
        // The factory gives each branch its own RemoteOrigin on the shared remote and shared file
        // manager. The second factory wraps any GitFs in ConfigVersions, with trunk as the main
        // branch.
        RequestTree tree = new RequestTree(branch -> {
            RemoteOrigin remote = new RemoteOrigin(repos.remote.toString(), repos.fm, new GitAuth() {
            }, branch);
            remote.setBranch(branch);
            created.add(remote);
            return remote;
        }, (GitFs gfs) -> new ConfigVersions(gfs, new ConfigTree(gfs.getDirectory())), "trunk", repos.fm);

        assertEquals(Set.of("trunk"), tree.listBranches());
        // feature starts at trunk's head, the second commit, as the next check shows on the
        // remote.
        ConfigVersions feature = tree.createBranch("trunk", "feature");
        assertEquals(second, sh(repos.remote, "git rev-parse feature"));
        assertEquals(Set.of("trunk", "feature"), tree.listBranches());
        // The offset is the commit the branch was created from.
        assertEquals(second, tree.getOffset("feature"));

        feature.setProperty(APP, "port", "90");
        feature.commit();
        feature.push();
        // The seed adds a trunk commit after feature's base, so feature must be rebased onto it.
        sh(repos.seed, "git pull -q");
        String newerTrunk = commit(repos.seed, T + 200, "conf.properties", "name=root2\n");
        sh(repos.seed, "git push -q");

        // through ConfigVersions.setRt: rebase onto the newer trunk, its offset, and the merge
        tree.getBranch("feature").setRt(tree).rebase("trunk", "trunk");
        // After the rebase, feature's one commit sits directly on newerTrunk.
        assertEquals(newerTrunk, sh(repos.remote, "git rev-parse feature~1"));
        ConfigVersions rebased = tree.getBranch("feature").setRt(tree);
        // The offset follows the rebase to the new trunk head.
        assertEquals(newerTrunk, rebased.getOffset("trunk"));
        // start is the shared file manager's current folder, which every merge must restore.
        PosixPath start = repos.fm.getCurrent();
        rebased.merge("trunk");
        assertEquals(start, repos.fm.getCurrent());
        // feature was rebased onto trunk's head, so merging it leaves trunk and feature at the
        // same hash.
        assertEquals(sh(repos.remote, "git rev-parse feature"), sh(repos.remote, "git rev-parse trunk"));

        sh(repos.seed, "git pull -q");
        // The seed sets port 91 on the same line where feature sets 92, so the merge below
        // conflicts.
        String conflicting = commit(repos.seed, T + 300, "app/conf.properties", "level=1\nport=91\n");
        sh(repos.seed, "git push -q");
        ConfigVersions again = tree.getBranch("feature");
        again.setProperty(APP, "port", "92");
        again.commit();
        again.push();
        // before marks how many clones exist, so created.get(before) is the first clone the merge
        // builds.
        int before = created.size();
        // A conflicting merge returns false, leaves remote trunk at conflicting and restores the
        // folder.
        assertFalse(tree.merge("trunk", "feature", sh(repos.remote, "git rev-parse feature")));
        assertEquals(start, repos.fm.getCurrent());
        assertEquals(conflicting, sh(repos.remote, "git rev-parse trunk"));
        Path trunkCopy = created.get(before).getRoot();
        // The trunk clone used for the failed merge has no tracked changes left and is still on
        // trunk.
        assertEquals("", sh(trunkCopy, "git status --porcelain --untracked-files=no"));
        assertEquals(Optional.of("trunk"), created.get(before).getBranch());

        // other starts at trunk's current head and touches only web, so its merge has nothing to
        // conflict with.
        ConfigVersions other = tree.createBranch("trunk", "other");
        other.setProperty(WEB, "x", "1");
        other.commit();
        other.push();
        // The two-argument merge lands other in trunk, as the git show of trunk confirms.
        assertTrue(tree.merge("other", sh(repos.remote, "git rev-parse other")));
        assertEquals(start, repos.fm.getCurrent());
        assertEquals("x=1", sh(repos.remote, "git show trunk:web/conf.properties"));

        // failures that leave a clean tree are reported too
        String missing = "0123456789abcdef0123456789abcdef01234567";
        // A hash that the test expects to name no commit makes both merge forms return false.
        assertFalse(tree.merge("trunk", "feature", missing));
        assertFalse(tree.merge("other", missing));
        // Rebasing an unknown branch throws instead of returning false.
        assertThrows(RuntimeException.class, () -> tree.rebase("no-such-branch", "feature", "trunk"));
    }
}

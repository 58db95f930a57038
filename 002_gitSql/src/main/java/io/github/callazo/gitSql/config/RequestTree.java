/*
 * Runs branch-level operations over per-branch git working copies: originFactory turns a branch
 * name into a GitFs, and versionsFactory wraps that GitFs as ConfigVersions. Listing, offset
 * lookup and branch creation go through these two factories. Rebase and both merges work on the
 * target's GitFs, push, then run git diff --check in that repository through the shared
 * AllFileManager shell, resetting the working tree when the check prints anything. The shell's
 * current directory is saved before each check and restored after it.
 */
package io.github.callazo.gitSql.config;

import io.github.callazo.gitSql.git.BranchHead;
import io.github.callazo.gitSql.git.GitAPI;
import io.github.callazo.gitSql.git.GitFs;
import io.github.zebin.javabash.sandbox.AllFileManager;
import io.github.zebin.javabash.sandbox.PosixPath;

import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestTree {

    private static final Logger log = LoggerFactory.getLogger(RequestTree.class);

    /**
     * Called with a branch name on every getGitApi call, so each operation asks it afresh for that
     * branch's repository.
     */
    private final Function<String, GitFs> originFactory;
    private final Function<GitFs, ConfigVersions> versionsFactory;
    /**
     * Base branch used by listBranches, getTrunk, the one-argument getOffset and the two-argument
     * merge.
     */
    private final String trunk;
    /**
     * Shell-backed file manager whose terminal runs the diff checks; its current directory is
     * moved into the repository and moved back around each check.
     */
    private final AllFileManager fm;
    public RequestTree(
            Function<String, GitFs> originFactory,
            Function<GitFs, ConfigVersions> versionsFactory,
            String trunk,
            AllFileManager fm) {
        this.originFactory = originFactory;
        this.versionsFactory = versionsFactory;
        this.trunk = trunk;
        this.fm = fm;
    }

    /**
     * Names come from the trunk's GitFs; collecting into a Set collapses any duplicate names.
     */
    public Set<String> listBranches() {
        return getGitApi(trunk)
                .listBranches()
                .map(BranchHead::getName)
                .collect(Collectors.toSet());
    }

    public ConfigVersions getBranch(String branch) {
        return versionsFactory.apply(getGitApi(branch));
    }

    private GitFs getGitApi(String branch) {
        return originFactory.apply(branch);
    }

    public ConfigVersions getTrunk() {
        return getBranch(trunk);
    }

    public String getOffset(String branch) {
        return getOffset(branch, trunk);
    }
    /**
     * Walks the branch's versions in the order listVersions yields them and returns the first hash
     * for which the base branch's contains is true; e.g. versions c3, c2, c1 where only c1 is on
     * the base yields c1. When none match, get throws NoSuchElementException.
     */
    public String getOffset(String branch, String baseBranch) {
        return getBranch(branch)
                .listVersions()
                .map(ConfigHistory.PropertiesVersion::getVersionHash)
                .filter(v -> {
                    // Looked up again for each candidate hash, so one getGitApi call is made per
                    // version checked until a match.
                    GitAPI trunkControl = getGitApi(baseBranch);
                    return trunkControl.contains(v);
                })
                .findFirst()
                .get();
    }

    /**
     * The copy and the upstream push run in the base branch's repository; the returned versions
     * come from a fresh lookup for newBranch.
     */
    public ConfigVersions createBranch(String baseBranch, String newBranch) {
        GitFs gfs = getGitApi(baseBranch);
        gfs.copy(baseBranch, newBranch);
        gfs.setUpstream(newBranch, "origin");
        return getBranch(newBranch);
    }

    /**
     * Failures inside the try are logged and thrown again after the diff check below, which decides
     * whether the working tree is reset.
     */
    public void rebase(String fromBranch, String branch, String destinationBranch) {
        GitFs trunkControl = getGitApi(branch);
        PosixPath location = trunkControl.getLocation();
        RuntimeException failure = null;
        try {
            // Brings the branch's versions up to date before any checkout or rebase.
            getBranch(branch).update();
            trunkControl.setBranch(fromBranch);
            // Each of the three branches is checked out in turn, ending on branch, which the
            // rebase then rewrites.
            trunkControl.setBranch(destinationBranch);
            trunkControl.setBranch(branch);
            // Argument order is onto, from, branch; rebasing rewrites history, so the following
            // push is forced.
            trunkControl.rebase(destinationBranch, fromBranch, branch);
            trunkControl.push(true);
        } catch (RuntimeException e) {
            log.error("Rebase failed: ", e);
            failure = e;
        }

        StringBuilder sb = new StringBuilder();
        // Saved so the check can run inside the repository and the caller's directory is restored
        // afterwards.
        PosixPath current = fm.getCurrent();
        fm.go(location);
        // Output and errors both land in sb; any line, such as a reported conflict marker, counts
        // as a problem.
        fm.getTerminal().exec(RequestTree.inject("git diff --check"), sb::append, sb::append);
        fm.go(current);
        // Unlike merge, a thrown failure alone does not reset the tree; only diff output does.
        if (sb.toString().lines().findAny().isPresent()) {
            trunkControl.reset();
            trunkControl.setBranch(branch);
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Returns true only when the update, merge and push all ran without throwing and diff --check
     * printed nothing.
     */
    public boolean merge(String dstBranch, String sourceBranch, String sourceHash) {
        GitFs trunkControl = getGitApi(dstBranch);
        PosixPath location = trunkControl.getLocation();
        boolean merged = true;
        try {
            getBranch(dstBranch).update();
            trunkControl.merge(sourceHash);
            trunkControl.push();
        } catch (RuntimeException e) {
            log.error("Merge failed: ", e);
            merged = false;
        }
        StringBuilder sb = new StringBuilder();
        // As in rebase, the shell is in the repository only for the diff check.
        PosixPath current = fm.getCurrent();
        fm.go(location);
        fm.getTerminal().exec(RequestTree.inject("git diff --check"), sb::append, sb::append);
        fm.go(current);
        // Returns false and resets when the merge threw or diff --check prints anything.
        if (!merged || sb.toString().lines().findAny().isPresent()) {
            trunkControl.reset();
            trunkControl.setBranch(dstBranch);
            return false;
        }
        return true;
    }

    /**
     * Same flow as the three-argument merge but always against trunk, and without updating
     * versions before merging.
     */
    public boolean merge(String sourceBranch, String sourceHash) {
        GitFs trunkControl = getGitApi(trunk);
        PosixPath location = trunkControl.getLocation();
        boolean merged = true;
        try {
            trunkControl.merge(sourceHash);
            trunkControl.push();
        } catch (RuntimeException e) {
            log.error("Merge failed: ", e);
            merged = false;
        }
        StringBuilder sb = new StringBuilder();
        // As in rebase, the shell is in the repository only for the diff check.
        PosixPath current = fm.getCurrent();
        fm.go(location);
        fm.getTerminal().exec(RequestTree.inject("git diff --check"), sb::append, sb::append);
        fm.go(current);
        if (!merged || sb.toString().lines().findAny().isPresent()) {
            trunkControl.reset();
            trunkControl.setBranch(trunk);
            return false;
        }
        return true;
    }

    /**
     * Goes through String.format, so a literal percent sign must be written %%; with no args, "git
     * diff --check" passes through unchanged.
     */
    public static String inject(String template, Object... args) {
        return String.format(template, args);
    }
}

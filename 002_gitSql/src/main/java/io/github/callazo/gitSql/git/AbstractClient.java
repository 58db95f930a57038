/*
 * Implements the GitFs operations of a working copy by running a GitBindings command in the
 * terminal of a shared file manager. Before each command it moves the manager to getLocation(),
 * and afterwards it moves it back to its earlier folder, even if the command throws. Subclasses
 * supply the root and close. getDirectory builds a tree through the factory that runs git add for
 * each file written through it. getTimestamp reuses listCommits and takes the first commit listed.
 */
package io.github.callazo.gitSql.git;

import io.github.callazo.gitSql.config.DirectoryTreeFactory;
import io.github.zebin.javabash.process.TextTerminal;
import io.github.zebin.javabash.sandbox.AllFileManager;
import io.github.zebin.javabash.sandbox.DirectoryTree;
import io.github.zebin.javabash.sandbox.PosixPath;

import java.time.Instant;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * The git operations of a working copy, each run in its root through GitBindings; the session is
 * back where it was afterwards.
 */
public abstract class AbstractClient implements GitFs {

    /**
     * Shared with the caller: every operation changes its current folder and then restores it.
     */
    private final AllFileManager fm;
    /**
     * Taken from fm, so commands run in whatever folder fm has just moved to.
     */
    private final TextTerminal bash;
    private final DirectoryTreeFactory<?> dtf;

    public AbstractClient(AllFileManager fm, DirectoryTreeFactory<?> dtf) {
        this.fm = fm;
        this.bash = fm.getTerminal();
        this.dtf = dtf;
    }

    /**
     * Runs the code with the session inside the root, then returns it to where it was.
     */
    protected void setupDir(Runnable code) {
        // Adapts a Runnable to the Supplier form, so both overloads share one move-and-restore
        // path.
        setupDir(() -> {
            code.run();
            return null;
        });
    }

    /**
     * The move to getLocation happens inside recoverState, so the previous folder is recorded
     * first and restored even if the move itself fails.
     */
    protected <T> T setupDir(Supplier<T> code) {
        return recoverState(() -> {
            fm.go(getLocation());
            return code.get();
        });
    }

    /**
     * Returns the session to where it was after the supplier.
     */
    protected <T> T recoverState(Supplier<T> supplier) {
        // Read before the supplier runs. The finally block returns there on both normal and
        // exceptional exit.
        PosixPath current = fm.getCurrent();
        try {
            return supplier.get();
        } finally {
            fm.go(current);
        }
    }

    @Override
    public Versions seek(String ref) {
        // seek and setBranch both run checkout; seek returns this client as its Versions.
        setupDir(() -> GitBindings.checkout(ref, bash));
        return this;
    }

    @Override
    public Stream<Commit> listCommits() {
        return setupDir(() -> GitBindings.commitsList(bash));
    }

    @Override
    public boolean contains(String ref) {
        return setupDir(() -> GitBindings.contains(ref, bash));
    }

    @Override
    public Stream<? extends Change> getChanges(String ref) {
        // sinceHash(ref) and periodHash(from, to) build the commit range, and both queries cover
        // all branches.
        return setupDir(() -> GitBindings.filesChangedQuery(GitBindings.ALL_BRANCHES, GitBindings.sinceHash(ref), bash));
    }

    @Override
    public Stream<? extends Change> getChanges(String from, String to) {
        return setupDir(() -> GitBindings.filesChangedQuery(GitBindings.ALL_BRANCHES, GitBindings.periodHash(from, to), bash));
    }

    @Override
    public Instant getTimestamp() {
        // The timestamp of the first commit listCommits gives. Optional.get throws
        // NoSuchElementException when no commit is listed.
        return listCommits().findFirst().get().getTimestampInstant();
    }

    @Override
    public void commit() {
        setupDir(() -> GitBindings.commit(bash));
    }

    @Override
    public void reset() {
        setupDir(() -> GitBindings.resetHard(bash));
    }

    @Override
    public Stream<BranchHead> listBranches() {
        return setupDir(() -> GitBindings.getBranches(bash));
    }

    @Override
    public Optional<String> getBranch() {
        return setupDir(() -> GitBindings.getBranch(bash));
    }

    @Override
    public void setBranch(String branch) {
        setupDir(() -> GitBindings.checkout(branch, bash));
    }

    @Override
    public void merge(String hash) {
        setupDir(() -> GitBindings.merge(hash, bash));
    }

    @Override
    public void rebase(String onto, String from, String branch) {
        setupDir(() -> GitBindings.rebase(onto, from, branch, bash));
    }

    @Override
    public void copy(String baseBranch, String newBranch) {
        setupDir(() -> GitBindings.branch(baseBranch, newBranch, bash));
    }

    @Override
    public void pull() {
        setupDir(() -> GitBindings.pull(bash));
    }

    @Override
    public void push() {
        setupDir(() -> GitBindings.push(bash));
    }

    @Override
    public void push(boolean isForce) {
        setupDir(() -> GitBindings.push(bash, isForce));
    }

    @Override
    public void setOrigin(String origin) {
        setupDir(() -> GitBindings.setOrigin(origin, bash));
    }

    @Override
    public Optional<String> getOrigin() {
        return setupDir(() -> GitBindings.getOrigin(bash));
    }

    @Override
    public void fetch() {
        setupDir(() -> GitBindings.fetch(bash));
    }

    @Override
    public void setUpstream(String branch, String origin) {
        setupDir(() -> GitBindings.setUpstream(branch, origin, bash));
    }

    @Override
    public Optional<String> getUpstream(String branch) {
        return setupDir(() -> GitBindings.getUpstream(branch, bash));
    }

    /**
     * Each file written through the tree is staged, so commit records new files too.
     */
    @Override
    public DirectoryTree getDirectory() {
        // The listener wraps the add in setupDir, so each write event stages its path from inside
        // the root and leaves the session where it was.
        return dtf.produce(fm, getLocation(), event -> setupDir(() -> GitBindings.add(bash, event.getPath().toPath())));
    }
}

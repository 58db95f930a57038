/*
 * Clones a git remote into a temporary directory under a configured home the first time getRoot is
 * called, then runs push, pull and branch listing through the shared bash terminal taken from the
 * file manager. Each remote git call sits between the auth strategy's beforeRemote and afterRemote
 * hooks, and the URI handed to git first passes through injectAuth. The clone's location is cached
 * in root. push and close do nothing until root is set, while pull calls getRoot and so clones
 * first if needed. Two instances are equal when their URI and branch match.
 */
package io.github.callazo.gitSql.git;

import io.github.callazo.gitSql.config.DirectoryTreeFactory;
import io.github.zebin.javabash.process.TextTerminal;
import io.github.zebin.javabash.sandbox.AllFileManager;
import io.github.zebin.javabash.sandbox.BashUtils;
import io.github.zebin.javabash.sandbox.PosixPath;
import io.github.zebin.javabash.sandbox.WorkingDirectory;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteOrigin extends AbstractClient {

    private final static Logger log = LoggerFactory.getLogger(RemoteOrigin.class);

    protected String gitUri;
    private final TextTerminal bash;
    private final AllFileManager fm;
    private final GitAuth authStrategy;

    /**
     * Null until getRoot finishes a clone; push and close test it so they never touch a directory
     * that was not created.
     */
    protected Path root;
    /**
     * May be null, as the shorter constructors show; it feeds the temporary directory name and
     * equality.
     */
    private final String branch;
    private String defaultBranch;
    private final Path home;
    private final GitConfigurations configurations;
    private final DirectoryTreeFactory dtf;

    /**
     * No branch is given, so getTemporaryName receives null for it.
     */
    public RemoteOrigin(String gitUri, AllFileManager fm, GitAuth authStrategy) {
        this(gitUri, fm, authStrategy, null, new DefaultConfigurations(fm), WorkingDirectory::new);
    }

    public RemoteOrigin(String gitUri, AllFileManager fm, GitAuth authStrategy, String branch) {
        this(gitUri, fm, authStrategy, branch, new DefaultConfigurations(fm), WorkingDirectory::new);
    }

    public RemoteOrigin(String gitUri, AllFileManager fm, GitAuth authStrategy, String branch, GitConfigurations configurations, DirectoryTreeFactory directoryTreeFactory) {
        super(fm, directoryTreeFactory);
        dtf = directoryTreeFactory;
        this.fm = fm;
        this.branch = branch;
        this.gitUri = gitUri;
        this.bash = fm.getTerminal();
        this.authStrategy = authStrategy;
        // Read once here, so every clone this instance makes goes under the same home directory.
        this.home = configurations.getHomeTemporaryDir();
        this.configurations = configurations;
    }

    public LocalSource getLocal() {
        return new LocalSource(getRoot(), fm);
    }


    @Override
    public void close() throws Exception {
        if (root != null) {
            setupDir(() -> {
                log.debug("Cleaning up temporary git root...");
                // The rm -rf below names only the clone's last path component, so it is resolved
                // against the directory reached by goUp.
                fm.goUp();
                bash.eval("rm -rf " + root.getFileName().toString());
            });
        }
    }

    public void withTerminal(Consumer<TextTerminal> evals) throws Exception {
        setupDir(() -> evals.accept(bash));
    }

    @Override
    public Stream<BranchHead> listBranches() {
        authStrategy.beforeRemote(bash);
        var remoteBranches = GitBindings.getRemoteBranches(authStrategy.injectAuth(gitUri), bash, authStrategy.useAuthHeader());
        authStrategy.afterRemote(bash);
        return remoteBranches;
    }

    @Override
    public Path getRoot() {
        if (root == null) {
            log.debug("Initializing Git root...");
            return recoverState(() -> {
                var tempDirName = configurations.getTemporaryName(gitUri, branch);
                try {
                    // The clone directory is home joined with the name the configurations derive
                    // from the URI and branch.
                    PosixPath gitRoot = PosixPath.of(home).climb(PosixPath.ofPosix(tempDirName));
                    fm.makeDir(gitRoot);
                    fm.go(gitRoot);

                    authStrategy.beforeRemote(bash);
                    // Clones into "." because the terminal was just moved into the new empty
                    // directory.
                    GitBindings.clone(".", bash, authStrategy.injectAuth(gitUri), false, authStrategy.useAuthHeader(), null);
                    authStrategy.afterRemote(bash);
                    // root is assigned only after the clone succeeds, so a failed clone leaves it
                    // null and the next call tries again.
                    return (root = gitRoot.toPath());
                } catch (Exception e) {
                    log.error("Error while loading from remote: ", e);
                    throw new RuntimeException(e);
                }
            });
        }
        return root;
    }

    @Override
    public void push() {
        if (root != null) {
            BashUtils.lockDir(bash, () -> {
                // The terminal's directory is shared, so each remote operation first changes into
                // the clone root.
                bash.eval("cd " + BashUtils.encode(getRoot()));
                authStrategy.beforeRemote(bash);
                GitBindings.push(bash);
                authStrategy.afterRemote(bash);
                return 0;
            });
        }
    }

    @Override
    public void setOrigin(String origin) {
        //no-op
    }

    @Override
    public void pull() {
        // Unlike push, this calls getRoot unconditionally, so pulling on a fresh instance clones
        // first.
        BashUtils.lockDir(bash, () -> {
            bash.eval("cd " + BashUtils.encode(getRoot()));
            authStrategy.beforeRemote(bash);
            GitBindings.pullAll(bash);
            authStrategy.afterRemote(bash);
            return 0;
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RemoteOrigin that = (RemoteOrigin) o;
        return Objects.equals(gitUri, that.gitUri) && Objects.equals(branch, that.branch);
    }

    @Override
    public int hashCode() {
        return Objects.hash(gitUri, branch);
    }
}

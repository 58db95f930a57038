/*
 * Manages a temporary clone of a remote repository for a given URI and optional branch. getRoot
 * makes the clone lazily, in a uniquely named folder under the home directory, which is read once
 * at construction. flush pushes, pull pulls, and close deletes the folder. Every remote operation
 * is bracketed by the GitAuth strategy's beforeRemote and afterRemote and uses the URI returned by
 * injectAuth.
 */
package io.github.callazo.gitSql.git2;

import io.github.callazo.gitSql.bash.Bash;
import io.github.callazo.gitSql.git.BranchHead;
import io.github.callazo.gitSql.git.GitAuth;
import io.github.callazo.gitSql.git.GitVersions;

import java.nio.file.Path;
import java.util.Objects;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteOrigin extends AbstractVersionControl implements GitVersions {
    private static final Logger log = LoggerFactory.getLogger(RemoteOrigin.class);
    protected String gitUri;
    private final TerminalIO bash;
    private final GitAuth authStrategy;
    /**
     * Null until the first successful clone; flush and close test it to skip work when nothing was
     * cloned.
     */
    protected Path root;
    private final String branch;
    private final Path home;
    private final GitConfigurations configurations;


    public RemoteOrigin(String gitUri, TerminalIO bash, GitAuth authStrategy) {
        this(gitUri, bash, authStrategy, null, new DefaultConfigurations(bash));
    }

    public RemoteOrigin(String gitUri, TerminalIO bash, GitAuth authStrategy, String branch) {
        this(gitUri, bash, authStrategy, branch, new DefaultConfigurations(bash));
    }

    public RemoteOrigin(String gitUri, TerminalIO bash, GitAuth authStrategy, String branch, GitConfigurations configurations) {
        super(bash);
        this.branch = branch;
        this.gitUri = gitUri;
        this.bash = bash;
        this.authStrategy = authStrategy;
        // home is fixed here, so with DefaultConfigurations it is the terminal's directory at
        // construction time.
        this.home = configurations.getHomeTemporaryDir();
        this.configurations = configurations;
    }



    @Override
    public void close() throws Exception {
        if (root != null) {
            TerminalIO.transactionalDir(bash, () -> {
                log.debug("Cleaning up temporary git root...");
                // Removes the clone by its folder name from the parent directory rather than by
                // absolute path.
                bash.eval("cd " + Bash.encode(root.getParent()));
                bash.eval("rm -rf " + quote(root.getFileName().toString()));
            });
        }
    }

    public Stream<BranchHead> listBranches() {
        authStrategy.beforeRemote(bash);
        // No clone is needed, and the output is captured before afterRemote runs, so the returned
        // stream stays usable.
        Stream<BranchHead> remoteBranches = GitBindings.getRemoteBranches(authStrategy.injectAuth(gitUri), bash, authStrategy.useAuthHeader());
        authStrategy.afterRemote(bash);
        return remoteBranches;
    }

    @Override
    public Path getRoot() {
        if (root == null) {
            log.debug("Initializing Git root...");
            return TerminalIO.transactionalDir(bash, () -> {
                // A new random name is drawn on each attempt, so after a failed clone root stays
                // null and a later call tries again in a different folder.
                String tempDirName = configurations.getTemporaryName(gitUri, branch);
                try {
                    bash.eval("cd " + Bash.encode(home));
                    bash.eval("mkdir -p " + quote(tempDirName));
                    bash.eval("cd " + quote(tempDirName));
                    authStrategy.beforeRemote(bash);

                    GitBindings.clone(".", bash, authStrategy.injectAuth(gitUri), false, authStrategy.useAuthHeader(), branch);

                    authStrategy.afterRemote(bash);

                    // root is set only once the clone succeeds, and later calls return it without
                    // touching the terminal.
                    return (root = home.resolve(tempDirName));
                } catch (Exception e) {
                    log.error("Error while loading from remote: ", e);

                    // Any failure, including one from the auth hooks, is logged and rethrown
                    // unchecked.
                    throw new RuntimeException(e);
                }
            });
        } else {
            return root;
        }
    }

    @Override
    public void flush() {
        if (root != null) {
            TerminalIO.transactionalDir(bash, () -> {
                // getRoot here just returns the existing root, since this branch runs only after a
                // clone.
                bash.eval("cd " + Bash.encode(getRoot()));
                authStrategy.beforeRemote(bash);
                GitBindings.push(bash);
                authStrategy.afterRemote(bash);
            });
        }
    }

    @Override
    public void pull() {
        TerminalIO.transactionalDir(bash, () -> {
            // Unlike flush, pull goes through getRoot unconditionally, so calling it first
            // triggers the clone and then pulls.
            bash.eval("cd " + Bash.encode(getRoot()));
            authStrategy.beforeRemote(bash);
            GitBindings.pull(bash);
            authStrategy.afterRemote(bash);
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RemoteOrigin that = (RemoteOrigin) o;
        // The clone folder is not compared, so two instances with separate clones are still equal.
        return Objects.equals(gitUri, that.gitUri) && Objects.equals(branch, that.branch);
    }

    @Override
    public int hashCode() {
        return Objects.hash(gitUri, branch);
    }

    private static String quote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }
}

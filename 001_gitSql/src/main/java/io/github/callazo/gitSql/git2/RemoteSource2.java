package io.github.callazo.gitSql.git2;

import io.github.callazo.gitSql.bash.Bash;
import io.github.callazo.gitSql.git.GitAuth;
import io.github.callazo.gitSql.git.GitSource;
import io.github.callazo.gitSql.git.RemoteSource;

import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a git working tree by cloning a remote repository into a fresh directory under the
 * shell's current directory on the first getRoot call, and deletes that directory on close. Remote
 * branch heads can be listed without cloning. The shared terminal's working directory decides
 * where the clone lands, so it must not move between the pwd and clone steps in getRoot.
 */
public class RemoteSource2 implements GitSource {
    private static final Logger log = LoggerFactory.getLogger(RemoteSource2.class);

    private final String gitUri;
    private final TerminalIO bash;
    private final GitAuth authStrategy;
    private final String branch;
    /**
     * Null until a clone succeeds; close deletes only when it is set.
     */
    private Path root;

    public RemoteSource2(String gitUri, TerminalIO bash, GitAuth authStrategy) {
        // A null branch makes the clone fetch all branches.
        this(gitUri, bash, authStrategy, null);
    }

    public RemoteSource2(String gitUri, TerminalIO bash, GitAuth authStrategy, String branch) {
        this.branch = branch;
        this.gitUri = gitUri;
        this.bash = bash;
        this.authStrategy = authStrategy;
    }

    @Override
    public void close() throws Exception {
        if (root != null) {
            // Any output from cd is treated as failure, so nothing is deleted unless the shell is
            // inside the clone.
            if (!bash.eval("cd " + Bash.escape(Bash.posix(root))).isEmpty()) {
                throw new RuntimeException("Could not find root: " + Bash.posix(root));
            }

            log.debug("Cleaning up temporary git root...");

            bash.eval("cd ../");
            // Deleted by its plain name from the parent directory, matching how getRoot created it
            // next to pwd.
            bash.eval("rm -rf " + Bash.escape(root.getFileName().toString()));
        }
    }

    public Stream<RemoteSource.BranchHead> listBranches() {
        return GitCommands2.getRemoteBranches(gitUri, bash, authStrategy.getAuthHeader());
    }

    @Override
    public Path getRoot() {
        if (root == null) {
            log.debug("Initializing Git root...");

            String rand = UUID.randomUUID().toString().substring(0, 4);

            String[] split = gitUri.replace(":", "://")
                    .replace("@", URLEncoder.encode("@"))
                    .replace(".git", "")
                    .split("/");

            String name = split[split.length - 1];
            String tempDirName = name + "_" + rand;

            String pwd = bash.eval("pwd");

            try {
                bash.eval("mkdir " + Bash.escape(tempDirName));
                GitCommands2.clone(
                        tempDirName,
                        bash,
                        gitUri,
                        false,
                        authStrategy.getAuthHeader(),
                        branch
                );

            } catch (Exception e) {
                log.error("Error while loading from remote: ", e);
                log.error("Fallback to pwd: {}", pwd);
                // On failure the shell returns to the starting directory and root stays null, so a
                // later call tries again with a new name.
                bash.eval("cd " + Bash.escape(pwd));

                throw new RuntimeException(e);
            }

            Path tmp = Path.of(pwd).resolve(tempDirName);

            // Checked through the JVM, so the shell's pwd must be a path the JVM can resolve.
            if (!tmp.toFile().exists()) {
                throw new RuntimeException("Could not clone remote source: " + gitUri);
            }

            root = tmp;
        }

        return root;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RemoteSource2 that = (RemoteSource2) o;
        // The root and auth strategy are ignored, so two instances with separate clones compare
        // equal.
        return Objects.equals(gitUri, that.gitUri)
                && Objects.equals(branch, that.branch);
    }

    @Override
    public int hashCode() {
        return Objects.hash(gitUri, branch);
    }
}

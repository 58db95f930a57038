/*
 * Clones a remote repository on demand into a uniquely named directory under a home directory,
 * pushes and pulls it, and deletes the clone on close. Each shell step runs inside
 * TerminalSandBox.lockDir after an explicit cd, and every remote command is bracketed by the
 * GitAuth strategy's beforeRemote and afterRemote, with injectAuth applied to the URI. root stays
 * null until the first getRoot call; until then flush and close do nothing, while pull triggers
 * the clone. Equality depends only on the URI and the requested branch.
 */
package io.github.callazo.gitSql.git;

import io.github.zebin.javabash.process.TextTerminal;
import io.github.zebin.javabash.sandbox.PosixUtils;
import io.github.zebin.javabash.sandbox.TerminalSandBox;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteOrigin extends AbstractVersionControl implements GitVersions {
    private static final Logger log = LoggerFactory.getLogger(RemoteOrigin.class);
    protected String gitUri;
    private final TextTerminal bash;
    private final GitAuth authStrategy;
    protected Path root;
    private final String branch;
    /**
     * Caches the branch the inherited lookup reports when no branch was requested.
     */
    private String defaultBranch;
    private final Path home;
    private final GitConfigurations configurations;

    public RemoteOrigin(String gitUri, TextTerminal bash, GitAuth authStrategy) {
        this(gitUri, bash, authStrategy, null, new DefaultConfigurations(bash));
    }

    public RemoteOrigin(String gitUri, TextTerminal bash, GitAuth authStrategy, String branch) {
        this(gitUri, bash, authStrategy, branch, new DefaultConfigurations(bash));
    }

    public RemoteOrigin(String gitUri, TextTerminal bash, GitAuth authStrategy, String branch, GitConfigurations configurations) {
        super(bash);
        this.branch = branch;
        this.gitUri = gitUri;
        this.bash = bash;
        this.authStrategy = authStrategy;
        // home is read once here; with DefaultConfigurations it is the terminal's directory at
        // construction time.
        this.home = configurations.getHomeTemporaryDir();
        this.configurations = configurations;
    }

    @Override
    public Optional<String> branch() {
        // An empty lookup result leaves defaultBranch null, so the lookup is repeated on the next
        // call.
        if(branch==null && defaultBranch==null) {
            defaultBranch = super.branch().orElse(null);
        }
        return Optional.ofNullable(branch).or(() -> Optional.ofNullable(defaultBranch));
    }

    @Override
    public Optional<String> origin() {
        return Optional.of(gitUri);
    }

    @Override
    public void close() throws Exception {

        if(root!=null) {
            TerminalSandBox.lockDir(bash, () -> {
                log.debug("Cleaning up temporary git root...");
                // The cd to the parent makes rm -rf target the clone directory by bare name.
                bash.eval("cd " + PosixUtils.encode(root.getParent()));
                bash.eval("rm -rf " + root.getFileName().toString());
            });
        }
    }

    public Stream<BranchHead> listBranches() {
        authStrategy.beforeRemote(bash);

        // The command runs eagerly and the stream only parses captured output, so calling
        // afterRemote before the stream is consumed is fine, and no clone is needed.
        Stream<BranchHead> remoteBranches = GitBindings.getRemoteBranches(
            authStrategy.injectAuth(gitUri),
            bash,
            authStrategy.useAuthHeader());

        authStrategy.afterRemote(bash);
        return remoteBranches;
    }

    @Override
    public Path getRoot() {
        if(root == null) {
            log.debug("Initializing Git root...");
            return TerminalSandBox.lockDir(bash, () -> {
                // The random suffix keeps two clones of the same URI and branch from colliding
                // under home.
                String tempDirName = configurations.getTemporaryName(gitUri, branch);

                try {
                    bash.eval("cd " + PosixUtils.encode(home));
                    bash.eval("mkdir -p " + tempDirName);
                    bash.eval("cd " + tempDirName);
                    authStrategy.beforeRemote(bash);
                    // Cloning into "." fills the freshly created directory; root is set only after
                    // the clone returns, so a failed clone leaves root null.
                    GitBindings.clone(".", bash, authStrategy.injectAuth(gitUri), false, authStrategy.useAuthHeader(), branch);
                    authStrategy.afterRemote(bash);
                    root = home.resolve(tempDirName);
                    return root;
                } catch (Exception e) {
                    log.error("Error while loading from remote: ", e);
                    throw new RuntimeException(e);
                }
            });
        }
        return root;
    }

    @Override
    public void flush() {
        if(root!=null) {
            TerminalSandBox.lockDir(bash, () -> {
                bash.eval("cd " + PosixUtils.encode(getRoot()));
                authStrategy.beforeRemote(bash);

                GitBindings.push(bash);

                authStrategy.afterRemote(bash);
            });
        }
    }

    @Override
    public void pull() {
        TerminalSandBox.lockDir(bash, () -> {
            // getRoot clones first if that has not happened yet, so pull also works on a fresh
            // instance.
            bash.eval("cd " + PosixUtils.encode(getRoot()));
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
        return Objects.equals(gitUri, that.gitUri) && Objects.equals(branch, that.branch);
    }

    @Override
    public int hashCode() {
        return Objects.hash(gitUri, branch);
    }
}

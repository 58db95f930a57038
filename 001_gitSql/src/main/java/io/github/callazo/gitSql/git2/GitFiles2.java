/*
 * Exposes a git working tree as a writable file system and a version-control view, running every
 * shell and git step through one shared terminal session. Paths are relative to the root supplied
 * by the git source. put, patch and erase change the working tree directly and record the relative
 * path in a pending buffer. flush then stages each recorded path, commits and pushes in one go, so
 * writes reach the remote only after flush. Most methods first cd into the root because the
 * terminal's working directory is shared state that other calls may have moved.
 */
package io.github.callazo.gitSql.git2;

import io.github.callazo.gitSql.FSOffsetProxy;
import io.github.callazo.gitSql.FileSystem;
import io.github.callazo.gitSql.bash.Bash;
import io.github.callazo.gitSql.git.GitSource;
import io.github.callazo.gitSql.git.VersionControl;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Files implemented with git interface
 */
public class GitFiles2 implements FileSystem, VersionControl, GitSource {
    private static final Logger log = LoggerFactory.getLogger(GitFiles2.class);

    private final boolean isReadOnly;

    private final GitSource source;
    private final TerminalIO term;
    /**
     * Pending relative paths, one per line as flush expects; it is reset only by a flush on a
     * writable instance.
     */
    private StringBuffer filesToAdd;
    /**
     * Null means the origin has not been queried yet; an empty Optional means it was queried and
     * git printed nothing.
     */
    private Optional<String> origin = null;

    public GitFiles2(boolean isReadOnly, GitSource source, TerminalIO term) {
        this.isReadOnly = isReadOnly;
        this.source = source;
        this.term = term;
        this.filesToAdd = new StringBuffer();
    }

    public GitSource getSource() {
        return source;
    }

    @Override
    public Writer put(Path path) {
        try {
            Path newFile = getAbs(path);
            // Parent directories are created first so a nested new path such as a/b/c.txt can be
            // opened; the writer then truncates any existing file.
            Files.createDirectories(newFile.getParent());
            Bash.append(filesToAdd, path.toString());
            return new FileWriter(newFile.toFile(), false);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Path getAbs(Path path) {
        return getRoot().resolve(path);
    }

    @Override
    public boolean erase(Path path) {
        if (exists(path)) {
            // Only reached for regular files, because exists tests with -f; a directory path
            // returns false and is left alone. The removal is recorded so the next flush stages
            // the deletion.
            term.eval("rm " + Bash.escape(Bash.posix(getAbs(path))));
            Bash.append(filesToAdd, path.toString());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Writer patch(Path path) {
        try {
            Path newFile = getAbs(path);
            Files.createDirectories(newFile.getParent());
            Bash.append(filesToAdd, path.toString());
            // Append mode, unlike put, keeps the existing content.
            return new FileWriter(newFile.toFile(), true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Reader get(Path path) {
        try {
            return new FileReader(getAbs(path).toFile());
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean exists(Path path) {
        // The file test below uses the relative path, so the shell must sit in the root first.
        term.eval("cd " + Bash.escape(Bash.posix(getRoot())));
        return Boolean.parseBoolean(term.eval(
                                "FILE=" + Bash.escape(Bash.posix(path)) + System.lineSeparator() +
                                "if [ -f \"$FILE\" ]; then\n" +
                                        "    echo true \n" +
                                        "else \n" +
                                        "    echo false \n" +
                                        "fi"
                ));
    }

    @Override
    public boolean isDir(Path path) {
        // Checked through the JVM file API rather than the shell, so it does not depend on the
        // terminal's current directory.
        return getAbs(path).toFile().isDirectory();
    }

    @Override
    public int run(String cmd, Consumer<String> stdOut, Consumer<String> stdErr) {
        try {
            term.eval("cd " + Bash.escape(Bash.posix(getRoot())));
            // Returns the command's exit code; the finally block puts the shell back in the root
            // even if exec throws.
            return term.exec(cmd, stdOut, stdErr);
        } finally {
            term.eval("cd " + Bash.escape(Bash.posix(getRoot())));
        }
    }

    @Override
    public String run(String cmd, PrintStream stdOut, PrintStream stdErr, Path path) {
        try {
            // Runs inside the given subdirectory of the root and reports the exit code as a
            // string, for example "0".
            term.eval("cd " + Bash.escape(Bash.posix(getAbs(path))));
            return String.valueOf(term.exec(cmd, stdOut::print, stdErr::print));
        } finally {
            term.eval("cd " + Bash.escape(Bash.posix(getRoot())));
        }
    }

    @Override
    public String run(String cmd, PrintWriter stdOut, PrintWriter stdErr, Path path) {
        try {
            term.eval("cd " + Bash.escape(Bash.posix(getAbs(path))));
            return String.valueOf(term.exec(cmd, stdOut::print, stdErr::print));
        } finally {
            term.eval("cd " + Bash.escape(Bash.posix(getRoot())));
        }
    }

    @Override
    public void find(Function<Path, Boolean> needContinue, Consumer<Path> sayBye,
                     Comparator<Path> sorting) {
        Path root = getRoot();
        // The traversal walks absolute paths, but both callbacks receive paths relative to the
        // root.
        FileSystem.tVerse(root, p -> needContinue.apply(root.relativize(p)), p -> sayBye.accept(root.relativize(p)),
                sorting);
    }

    @Override
    public void flush() {
        // A read-only instance returns here without clearing the buffer, so recorded paths are
        // never staged.
        if (isReadOnly) {
            return;
        }

        if (!filesToAdd.toString().isBlank()) {
            term.eval("cd " + Bash.escape(Bash.posix(getRoot())));
            // Each line is one recorded path; a path written several times is added several times.
            Arrays.stream(filesToAdd.toString().split(System.lineSeparator()))
                    .forEach(cFile -> GitCommands2.add(term, Path.of(cFile)));

            // One commit with a fixed message covers all recorded changes, followed by push; if an
            // exception escapes any of these steps, the buffer below is not reset and the paths
            // remain for the next flush.
            GitCommands2.commit(term);
            GitCommands2.push(term);
        }

        filesToAdd = new StringBuffer();

    }

    @Override
    public FileSystem cd(Path jump) {
        return new FSOffsetProxy(this, jump);
    }

    @Override
    public GitFiles2 seek(String commit) {
        term.eval("cd " + Bash.escape(Bash.posix(getRoot())));
        // Moves the working tree to the given commit, so later reads and writes see that state.
        GitCommands2.checkout(commit, term);
        return this;
    }

    @Override
    public GitFiles2 pull() {
        term.eval("cd " + Bash.escape(Bash.posix(getRoot())));
        GitCommands2.pull(term);
        return this;
    }

    @Override
    public Stream<Commit> commits() {
        term.eval("cd " + Bash.escape(Bash.posix(getRoot())));
        return GitCommands2.commitsList(term);
    }

    @Override
    public Stream<? extends Change> changes(String hashFrom) {
        term.eval("cd " + Bash.escape(Bash.posix(getRoot())));
        // Lists files changed in commits after hashFrom across all branches, one entry per path.
        return GitCommands2.filesChangedQuery(GitCommands2.ALL_BRANCHES, GitCommands2.sinceHash(hashFrom), term);
    }

    @Override
    public Instant timestamp() {
        term.eval("cd " + Bash.escape(Bash.posix(getRoot())));
        // git log lists the newest commit first, so this is the latest commit time; a repository
        // with no commits makes get() throw.
        return GitCommands2.commitsList(term)
                .findFirst()
                .get()
                .getTimestampInstant();
    }

    @Override
    public void close() throws Exception {
        source.close();
    }

    public Optional<String> origin() {
        // Queried once and cached, while branch below is queried every time because checkout can
        // move HEAD.
        if (origin == null) {
            term.eval("cd " + Bash.escape(Bash.posix(getRoot())));
            origin = GitCommands2.getOrigin(term);
        }
        return origin;
    }

    public Optional<String> branch() {
        term.eval("cd " + Bash.escape(Bash.posix(getRoot())));
        return GitCommands2.getBranch(term);
    }

    @Override
    public Path getRoot() {
        return source.getRoot();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GitFiles2 gitFiles = (GitFiles2) o;
        // Equality and hashCode depend only on the source, not on read-only mode or pending paths.
        return Objects.equals(source, gitFiles.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source);
    }
}

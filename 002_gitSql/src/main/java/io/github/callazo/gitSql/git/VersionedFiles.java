/*
 * Presents a git working copy, whose root comes from the source client, as a FileSystem addressed
 * by paths relative to that root. put, patch and erase change files on disk at once and queue the
 * relative path in filesToAdd. flush git-adds each queued path, then commits and asks the source
 * to push only when git status reports changes. Reads, existence checks, find and run use the same
 * root without touching the queue. A read-only instance returns from flush before doing anything,
 * so its queue is never cleared.
 */
package io.github.callazo.gitSql.git;

import io.github.callazo.gitSql.FileSystem;
import io.github.callazo.gitSql.FileSystemSubDirectory;
import io.github.callazo.gitSql.FileSystemUtils;
import io.github.zebin.javabash.process.TextTerminal;
import io.github.zebin.javabash.sandbox.BashUtils;
import io.github.zebin.javabash.sandbox.PosixPath;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionedFiles implements FileSystem {

    private static final Logger log = LoggerFactory.getLogger(VersionedFiles.class);

    private final boolean isReadOnly;
    private final AbstractClient source;
    private final TextTerminal term;

    /**
     * flush splits this on the platform line separator, so each queued path must occupy one line.
     */
    private StringBuffer filesToAdd;

    public VersionedFiles(boolean isReadOnly, AbstractClient source, TextTerminal term) {
        this.isReadOnly = isReadOnly;
        this.source = source;
        this.term = term;
        filesToAdd = new StringBuffer();

    }

    public AbstractClient getSource() {
        return source;
    }

    @Override
    public Writer put(Path path) {
        try {
            Path newFile = getAbs(path);
            Files.createDirectories(newFile.getParent());

            // The path is queued before the writer is opened, so it is staged even if nothing is
            // written afterwards.
            BashUtils.append(filesToAdd, path.toString());
            return new FileWriter(newFile.toFile(), false);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Path getAbs(Path path) {
        // With root /tmp/r, the path a/b.txt resolves to /tmp/r/a/b.txt. An absolute argument
        // would be returned unchanged by Path.resolve.
        return getRoot().resolve(path);
    }

    @Override
    public boolean erase(Path path) {
        // A missing path returns false and queues nothing.
        if (exists(path)) {
            term.eval("rm " + BashUtils.encode(getAbs(path)));
            // Queued like a write, so flush stages the removal.
            BashUtils.append(filesToAdd, path.toString());
            return true;
        }
        return false;
    }

    @Override
    public Writer patch(Path path) {
        try {
            Path newFile = getAbs(path);
            Files.createDirectories(newFile.getParent());

            BashUtils.append(filesToAdd, path.toString());
            return new FileWriter(newFile.toFile(), true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Reader get(Path path) {
        try {
            // A missing file surfaces as a RuntimeException wrapping FileNotFoundException.
            return new FileReader(getAbs(path).toFile());
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean exists(Path path) {
        return Files.exists(getAbs(path));
    }

    @Override
    public boolean isDir(Path path) {
        return getAbs(path).toFile().isDirectory();
    }

    @Override
    public int run(String cmd, Consumer<String> stdOut, Consumer<String> stdErr) {
        return BashUtils.lockDir(term, () -> {
            // Resolving the empty path yields the root itself, so the command runs inside the
            // working copy.
            term.eval("cd " + BashUtils.encode(getAbs(Path.of(""))));
            return term.exec(cmd, stdOut, stdErr);
        });
    }

    @Override
    public void find(Function<Path, Boolean> needContinue, Consumer<Path> sayBye, Comparator<Path> sorting) {
        Path root = getRoot();
        // Both callbacks receive paths relative to the root: with root /r, the file /r/a/b arrives
        // as a/b.
        FileSystemUtils.tVerse(root, p -> needContinue.apply(root.relativize(p)), p -> sayBye.accept(root.relativize(p)), sorting);
    }

    @Override
    public void flush() {
        if (isReadOnly) {
            return;
        }
        // An empty queue skips every git call.
        if (!filesToAdd.toString().isBlank()) {
            BashUtils.lockDir(term, () -> {
                term.eval("cd " + BashUtils.encode(getRoot()));

                Arrays.stream(filesToAdd.toString().split(System.lineSeparator())).forEach(cFile -> {
                    GitBindings.add(term, Path.of(cFile));
                });

                // Rewriting a file with identical content stages nothing, so no commit or push
                // happens.
                if (GitBindings.hasStatus(term)) {
                    GitBindings.commit(term);
                    // Leaves the clone directory before the push. RemoteOrigin.push changes back
                    // into its root itself.
                    term.eval("cd ..");
                    source.push();
                } else {
                    log.debug("Status has no changes, skip commit.");
                }
                return 0;
            });
        }
        // Cleared whether or not a commit happened, so a path stays queued for only one flush.
        filesToAdd = new StringBuffer();
    }

    @Override
    public FileSystem subTree(Path jump) {
        // Wraps this instance itself, so writes through the subtree land in this queue and are
        // committed by this flush.
        return new FileSystemSubDirectory(this, jump);
    }

    @Override
    public void close() throws Exception {
        // The source is shared with subtrees made from a PosixPath, so closing one closes the
        // source for all of them.
        source.close();
    }

    @Override
    public FileSystem subTree(PosixPath jump) {
        // Unlike the Path overload, this wraps a new instance sharing the same source and read-only
        // flag, so its queue is separate from this one's.
        return new FileSystemSubDirectory(new VersionedFiles(isReadOnly, getSource(), term), jump);
    }

    public Path getRoot() {
        // Asked of the source on every call, and a RemoteOrigin source clones on the first call.
        return source.getRoot();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VersionedFiles gitFiles = (VersionedFiles) o;
        // Only the source is compared, so instances with different read-only flags over the same
        // source are equal.
        return Objects.equals(source, gitFiles.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source);
    }
}

/*
 * FileSystem view over the working tree of a GitVersions source, with every path resolved against
 * the source root. put, patch and erase record the relative paths they touch in filesToAdd. flush
 * git-adds those paths, commits when git status shows changes and then asks the source to push.
 * Read-only instances skip flush entirely, and close closes the source.
 */
package io.github.callazo.gitSql.git;

import io.github.callazo.gitSql.FileSystem;
import io.github.callazo.gitSql.FileSystemSubDirectory;
import io.github.callazo.gitSql.FileSystemUtils;
import io.github.zebin.javabash.process.TextTerminal;
import io.github.zebin.javabash.sandbox.PosixPath;
import io.github.zebin.javabash.sandbox.PosixUtils;
import io.github.zebin.javabash.sandbox.TerminalSandBox;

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
    private final GitVersions source;
    private final TextTerminal term;
    /**
     * Pending relative paths since the last flush; flush splits this on System.lineSeparator, and
     * a path may appear more than once.
     */
    private StringBuffer filesToAdd;

    public VersionedFiles(boolean isReadOnly, GitVersions source, TextTerminal term) {
        this.isReadOnly = isReadOnly;
        this.source = source;
        this.term = term;
        this.filesToAdd = new StringBuffer();
    }

    public GitVersions getSource() {
        return source;
    }

    @Override
    public Writer put(Path path) {
        try {
            Path newFile = getAbs(path);
            Files.createDirectories(newFile.getParent());
            PosixUtils.append(filesToAdd, path.toString());
            // The writer truncates any existing file, and the caller must close it before flush so
            // the content is on disk.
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
        if(this.exists(path)) {
            term.eval("rm " + PosixUtils.encode(getAbs(path)));
            // The removed path is still recorded, so git add at flush stages the deletion.
            PosixUtils.append(filesToAdd, path.toString());
            return true;
        }
        return false;
    }

    @Override
    public Writer patch(Path path) {
        try {
            Path newFile = getAbs(path);
            Files.createDirectories(newFile.getParent());
            PosixUtils.append(filesToAdd, path.toString());
            // Append mode keeps existing content; parent directories are created as in put.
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
        return TerminalSandBox.lockDir(term, () -> {
            // Resolving the empty path yields the root, so cmd always runs from the top of the
            // working tree.
            term.eval("cd " + PosixUtils.encode(getAbs(Path.of(""))));
            return term.exec(cmd, stdOut, stdErr);
        });
    }

    @Override
    public void find(Function<Path, Boolean> needContinue, Consumer<Path> sayBye, Comparator<Path> sorting) {
        Path root = getRoot();
        // tVerse works on absolute paths, while both callbacks receive paths relative to the root.
        FileSystemUtils.tVerse(root, p -> needContinue.apply(root.relativize(p)), p -> sayBye.accept(root.relativize(p)), sorting);
    }

    @Override
    public void flush() {
        if(isReadOnly) {
            return;
        }
        // An empty pending list skips git entirely, so there is no add, commit or push.
        if(!filesToAdd.toString().isBlank()) {
            TerminalSandBox.lockDir(term, () -> {
                term.eval("cd " + PosixUtils.encode(getRoot()));
                Arrays.stream(filesToAdd.toString().split(System.lineSeparator()))
                    .forEach(cFile -> GitBindings.add(term, Path.of(cFile)));
                if(GitBindings.hasStatus(term)) {
                    GitBindings.commit(term);
                    term.eval("cd ..");
                    source.flush();
                } else {
                    log.debug("Status has no changes, skip commit.");
                }
            });
        }
        // Paths are cleared even when status showed no changes, so they are not added again on the
        // next flush.
        filesToAdd = new StringBuffer();
    }

    @Override
    public FileSystem subTree(Path jump) {
        // The subdirectory view shares this instance, and so its pending list, so this object's
        // flush commits its writes.
        return new FileSystemSubDirectory(this, jump);
    }

    @Override
    public void close() throws Exception {
        // Closing this closes the shared source; for RemoteOrigin that deletes the clone under
        // every view built on it.
        source.close();
    }

    @Override
    public FileSystem subTree(PosixPath jump) {
        // A new VersionedFiles over the same source gets its own empty pending list, so writes
        // through this view are committed only by flushing the view.
        return new FileSystemSubDirectory(new VersionedFiles(isReadOnly, getSource(), term), jump);
    }

    public Path getRoot() {
        return source.getRoot();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VersionedFiles gitFiles = (VersionedFiles) o;
        // Instances over the same source compare equal regardless of read-only mode or pending
        // files.
        return Objects.equals(source, gitFiles.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source);
    }
}

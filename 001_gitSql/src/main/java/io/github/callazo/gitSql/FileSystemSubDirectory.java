/*
 * Forwards each operation to a parent FileSystem after resolving the given path against the fixed
 * folder jump, so callers use paths relative to that folder. Commands run through the parent,
 * prefixed by a cd into the escaped POSIX form of the folder. Walks reuse the parent's walk and
 * translate each path back with relativize before calling the caller's callbacks. Nested subTree
 * calls collapse into one wrapper over the same parent, and close does nothing because the parent
 * holds the files.
 */
package io.github.callazo.gitSql;

import io.github.zebin.javabash.sandbox.PosixPath;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A folder of another FileSystem, with paths from that folder; the other one owns the files.
 */
public class FileSystemSubDirectory implements FileSystem {

    private final FileSystem parent;
    private final Path jump;

    public FileSystemSubDirectory(FileSystem parent, Path jump) {
        this.parent = parent;
        this.jump = jump;
    }

    public FileSystemSubDirectory(FileSystem parent, PosixPath jump) {
        this(parent, jump.toPath());
    }

    @Override
    public Writer put(Path path) {
        return parent.put(jump.resolve(path));
    }

    @Override
    public boolean erase(Path path) {
        return parent.erase(jump.resolve(path));
    }

    @Override
    public Writer patch(Path path) {
        return parent.patch(jump.resolve(path));
    }

    @Override
    public Reader get(Path path) {
        return parent.get(jump.resolve(path));
    }

    @Override
    public boolean exists(Path path) {
        return parent.exists(jump.resolve(path));
    }

    @Override
    public boolean isDir(Path path) {
        return parent.isDir(jump.resolve(path));
    }

    @Override
    public int run(String cmd, Consumer<String> stdOut, Consumer<String> stdErr) {
        // The && makes cmd run only if the cd succeeded. Escaping keeps spaces or quotes in the
        // folder name from splitting the argument.
        return parent.run("cd " + Bash.escape(Bash.toPosix(jump)) + " && " + cmd, stdOut, stdErr);
    }

    /**
     * The parent's walk, told only of what lies under this folder; it goes on through the rest,
     * since a false answer ends the walk of a whole folder.
     */
    @Override
    public void find(Function<Path, Boolean> needContinue, Consumer<Path> sayBye, Comparator<Path> sorting) {
        // Paths outside jump, and jump itself, answer true so the parent keeps walking until it
        // reaches and enters the folder. With jump a/b, the parent visiting a/b/c.txt asks
        // needContinue about c.txt.
        parent.find(p -> !p.startsWith(jump) || p.equals(jump) || needContinue.apply(jump.relativize(p)),
                p -> {
                    // The folder itself and paths outside it are not reported, so sayBye only
                    // receives non-empty relative paths.
                    if (p.startsWith(jump) && !p.equals(jump)) {
                        sayBye.accept(jump.relativize(p));
                    }
                }, sorting);
    }

    @Override
    public void flush() {
        parent.flush();
    }

    @Override
    public FileSystem subTree(Path jump) {
        // Resolves against this.jump and wraps the same parent. So a/b followed by c gives one
        // wrapper with jump a/b/c, not a chain of wrappers.
        return new FileSystemSubDirectory(parent, this.jump.resolve(jump));
    }

    @Override
    public FileSystem subTree(PosixPath jump) {
        return subTree(jump.toPath());
    }

    @Override
    public void close() {
    }
}

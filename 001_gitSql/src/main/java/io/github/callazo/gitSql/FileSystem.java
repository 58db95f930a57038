/*
 * Declares the operations on one rooted tree of files. Writers come from put and patch, a reader
 * from get, and there are checks for existence and folders. It can also run a shell command, walk
 * the tree with a callback that decides whether to go on, and hand out a narrower view through
 * subTree. Being AutoCloseable, a holder is expected to close it when done.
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
 * Files under one root; paths are relative to it.
 */
public interface FileSystem extends AutoCloseable {

    Writer put(Path path);

    boolean erase(Path path);

    Writer patch(Path path);

    Reader get(Path path);

    boolean exists(Path path);

    boolean isDir(Path path);

    int run(String cmd, Consumer<String> stdOut, Consumer<String> stdErr);

    /**
     * needContinue is asked about each path visited, sayBye is handed paths as the walk leaves
     * them, and sorting orders the entries of each folder.
     */
    void find(Function<Path, Boolean> needContinue, Consumer<Path> sayBye, Comparator<Path> sorting);

    /**
     * Walks the whole tree, files first in each folder.
     */
    default void find(Function<Path, Boolean> needContinue) {
        // The empty consumer ignores every folder being left, so only needContinue sees the walk.
        find(needContinue, p -> {
        }, FileSystemUtils.filesFirst());
    }

    void flush();

    FileSystem subTree(Path jump);

    FileSystem subTree(PosixPath jump);
}

package io.github.zebin.javabash.sandbox;

import java.io.Reader;
import java.io.Writer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Stand-in for the outside library io.github.zebin.javabash: the files of one folder, with paths
 * from that folder.
 */
public interface DirectoryTree {

    Writer put(PosixPath file);

    Writer patch(PosixPath file);

    Reader get(PosixPath file);

    boolean exists(PosixPath path);

    boolean isDir(PosixPath path);

    /**
     * The children, as paths from the tree's root.
     */
    Stream<PosixPath> list(PosixPath dir);

    /**
     * Offers start, then every folder under a folder for which enter said true.
     */
    void traverse(PosixPath start, Function<PosixPath, Boolean> enter);

    /**
     * Runs the supplier inside the tree's folder, then returns to where the session was.
     */
    <T> T setupDir(Supplier<T> supplier);
}

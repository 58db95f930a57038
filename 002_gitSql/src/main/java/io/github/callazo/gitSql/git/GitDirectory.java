/*
 * Describes a git working directory: its root path, a POSIX view of that root and a directory
 * tree, closable as a resource.
 */
package io.github.callazo.gitSql.git;

import io.github.zebin.javabash.sandbox.DirectoryTree;
import io.github.zebin.javabash.sandbox.PosixPath;

import java.nio.file.Path;

public interface GitDirectory extends AutoCloseable {

    Path getRoot();

    default PosixPath getLocation() {
        return PosixPath.of(getRoot());
    }

    DirectoryTree getDirectory();
}

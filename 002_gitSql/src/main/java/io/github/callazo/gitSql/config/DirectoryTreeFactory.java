/*
 * Creates a DirectoryTree from a file manager and a working directory path, together with an
 * observer of WorkingDirectory.FileEvent values.
 */
package io.github.callazo.gitSql.config;

import io.github.zebin.javabash.sandbox.AllFileManager;
import io.github.zebin.javabash.sandbox.DirectoryTree;
import io.github.zebin.javabash.sandbox.PosixPath;
import io.github.zebin.javabash.sandbox.WorkingDirectory;

import java.util.function.Consumer;

public interface DirectoryTreeFactory<T extends DirectoryTree> {

    T produce(AllFileManager fm, PosixPath workingDir, Consumer<WorkingDirectory.FileEvent> observer);
}

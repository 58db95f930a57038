package io.github.callazo.gitSql.git;

import io.github.zebin.javabash.sandbox.AllFileManager;
import io.github.zebin.javabash.sandbox.WorkingDirectory;

import java.nio.file.Path;

/**
 * A client over a working copy that already exists; closing it leaves the copy in place.
 */
public class LocalSource extends AbstractClient {

    private final Path root;

    public LocalSource(Path root, AllFileManager fm) {
        super(fm, WorkingDirectory::new);
        // The root is kept as given; nothing here checks that it holds a repository.
        this.root = root;
    }

    @Override
    public Path getRoot() {
        return root;
    }

    @Override
    public void close() {
    }
}

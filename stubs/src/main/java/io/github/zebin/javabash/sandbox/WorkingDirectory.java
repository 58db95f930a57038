package io.github.zebin.javabash.sandbox;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Stand-in for the outside library io.github.zebin.javabash: the DirectoryTree of one folder,
 * worked through an AllFileManager; it tells the observer of each file it has written.
 */
public class WorkingDirectory implements DirectoryTree {

    private final AllFileManager fm;
    private final PosixPath root;
    private final Consumer<FileEvent> observer;

    public WorkingDirectory(AllFileManager fm, PosixPath root, Consumer<FileEvent> observer) {
        this.fm = fm;
        this.root = root;
        this.observer = observer;
    }

    /**
     * A file the tree has written, as a path from the tree's root.
     */
    public static class FileEvent {
        private final PosixPath path;

        public FileEvent(PosixPath path) {
            this.path = path;
        }

        public PosixPath getPath() {
            return path;
        }
    }

    private Writer observed(PosixPath file, Writer writer) {
        return new FilterWriter(writer) {
            @Override
            public void close() throws IOException {
                super.close();
                observer.accept(new FileEvent(file));
            }
        };
    }

    @Override
    public Writer put(PosixPath file) {
        return observed(file, fm.write(root.climb(file)));
    }

    @Override
    public Writer patch(PosixPath file) {
        return observed(file, fm.append(root.climb(file)));
    }

    @Override
    public Reader get(PosixPath file) {
        return new StringReader(fm.read(root.climb(file)));
    }

    @Override
    public boolean exists(PosixPath path) {
        return fm.fileExists(root.climb(path)) || fm.dirExists(root.climb(path));
    }

    @Override
    public boolean isDir(PosixPath path) {
        return fm.dirExists(root.climb(path));
    }

    @Override
    public Stream<PosixPath> list(PosixPath dir) {
        return fm.list(root.climb(dir)).stream().map(child -> dir.climb(child.getEnd()));
    }

    @Override
    public void traverse(PosixPath start, Function<PosixPath, Boolean> enter) {
        if (enter.apply(start)) {
            list(start).filter(this::isDir).forEach(dir -> traverse(dir, enter));
        }
    }

    @Override
    public <T> T setupDir(Supplier<T> supplier) {
        PosixPath current = fm.getCurrent();
        fm.go(root);
        try {
            return supplier.get();
        } finally {
            fm.go(current);
        }
    }
}

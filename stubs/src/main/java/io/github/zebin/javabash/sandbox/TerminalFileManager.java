package io.github.zebin.javabash.sandbox;

import io.github.zebin.javabash.process.TextTerminal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * Stand-in for the outside library io.github.zebin.javabash: an AllFileManager that works through
 * a TextTerminal, so the session's current folder is the manager's.
 */
public class TerminalFileManager implements AllFileManager {

    private final TextTerminal terminal;

    public TerminalFileManager(TextTerminal terminal) {
        this.terminal = terminal;
    }

    @Override
    public TextTerminal getTerminal() {
        return terminal;
    }

    private static String word(PosixPath path) {
        return BashUtils.escape(path.toString().isEmpty() ? "." : path.toString());
    }

    private boolean test(String flag, PosixPath path) {
        return terminal.exec("test " + flag + " " + word(path), o -> {
        }, e -> {
        }) == 0;
    }

    private Path resolve(PosixPath path) {
        return (path.isAbsolute() ? path : getCurrent().climb(path)).toPath();
    }

    @Override
    public String read(PosixPath file) {
        try {
            return Files.readString(resolve(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public PosixPath getCurrent() {
        return PosixPath.ofPosix(terminal.eval("pwd"));
    }

    @Override
    public PosixPath goUp() {
        return go(PosixPath.ofPosix(".."));
    }

    @Override
    public PosixPath go(PosixPath path) {
        terminal.eval("cd " + word(path));
        return getCurrent();
    }

    @Override
    public PosixPath makeDir(PosixPath newDir) {
        terminal.eval("mkdir -p " + word(newDir));
        return PosixPath.of(resolve(newDir));
    }

    @Override
    public PosixPath makeFile(PosixPath newFile) {
        terminal.eval("touch " + word(newFile));
        return PosixPath.of(resolve(newFile));
    }

    private Writer open(PosixPath file, OpenOption... options) {
        try {
            Path path = resolve(file);
            Files.createDirectories(path.getParent());
            return Files.newBufferedWriter(path, options);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Writer write(PosixPath file) {
        return open(file);
    }

    @Override
    public Writer append(PosixPath file) {
        return open(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    @Override
    public boolean removeFile(PosixPath file) {
        return fileExists(file) && terminal.exec("rm " + word(file), o -> {
        }, e -> {
        }) == 0;
    }

    @Override
    public boolean removeDir(PosixPath dir) {
        return dirExists(dir) && terminal.exec("rm -r " + word(dir), o -> {
        }, e -> {
        }) == 0;
    }

    @Override
    public boolean dirExists(PosixPath dir) {
        return test("-d", dir);
    }

    @Override
    public boolean fileExists(PosixPath file) {
        return test("-f", file);
    }

    @Override
    public boolean socketExists(PosixPath socket) {
        return test("-S", socket);
    }

    @Override
    public List<PosixPath> list(PosixPath dir) {
        return terminal.eval("ls -A " + word(dir)).lines().map(dir::climb).toList();
    }
}

package io.github.zebin.javabash.sandbox;

import io.github.zebin.javabash.process.TextTerminal;

import java.io.Writer;
import java.util.List;

/**
 * Stand-in for the outside library io.github.zebin.javabash: files and folders of a shell
 * session; relative paths start at the session's current folder.
 */
public interface AllFileManager {

    TextTerminal getTerminal();

    String read(PosixPath file);

    PosixPath getCurrent();

    PosixPath goUp();

    PosixPath go(PosixPath path);

    PosixPath makeDir(PosixPath newDir);

    PosixPath makeFile(PosixPath newFile);

    Writer write(PosixPath file);

    Writer append(PosixPath file);

    boolean removeFile(PosixPath file);

    boolean removeDir(PosixPath dir);

    boolean dirExists(PosixPath dir);

    boolean fileExists(PosixPath file);

    boolean socketExists(PosixPath socket);

    /**
     * The children of the folder, each as the folder's path climbed by its name.
     */
    List<PosixPath> list(PosixPath dir);
}

package io.github.zebin.javabash.sandbox;

import io.github.zebin.javabash.process.TextTerminal;

import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Stand-in for the outside library io.github.zebin.javabash: helpers for shell command lines.
 */
public class BashUtils {

    /**
     * One shell word, whatever the value holds.
     */
    public static String escape(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public static String toPosix(Path path) {
        return path.toString().replace('\\', '/');
    }

    public static String encode(Path path) {
        return escape(toPosix(path));
    }

    public static void append(StringBuffer buffer, String line) {
        if (!buffer.isEmpty()) {
            buffer.append(System.lineSeparator());
        }
        buffer.append(line);
    }

    /**
     * Runs the supplier, then returns the session to the folder it was in.
     */
    public static <T> T lockDir(TextTerminal terminal, Supplier<T> supplier) {
        String current = terminal.eval("pwd");
        try {
            return supplier.get();
        } finally {
            terminal.eval("cd " + escape(current));
        }
    }
}

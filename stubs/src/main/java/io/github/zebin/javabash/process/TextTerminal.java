package io.github.zebin.javabash.process;

import java.util.function.Consumer;

/**
 * Stand-in for the outside library io.github.zebin.javabash: one shell session that keeps its
 * current folder and variables between calls.
 */
public interface TextTerminal {

    /**
     * Hands the command's output and errors to the consumers, line separators kept, and returns its
     * exit status.
     */
    int exec(String command, Consumer<String> out, Consumer<String> err);

    /**
     * The command's output without its last line separator; throws when the exit status is not 0.
     */
    String eval(String command);
}

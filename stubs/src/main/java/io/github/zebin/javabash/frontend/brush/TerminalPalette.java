package io.github.zebin.javabash.frontend.brush;

/**
 * Stand-in for the outside library io.github.zebin.javabash: the ANSI colours gitSql prints with.
 */
public class TerminalPalette {
    public static final String WHITE_BOLD_BRIGHT = "\033[1;97m";
    public static final String RESET = "\033[0m";
}

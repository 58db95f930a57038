package io.github.callazo.gitSql;

/**
 * ANSI colour strings for terminal output.
 */
public class Color {
    /**
     * RESET ends any colour or boldness set before it, so each coloured piece of output is closed
     * with it.
     */
    public static final String YELLOW = "\033[0;33m";
    public static final String WHITE_BOLD_BRIGHT = "\033[1;97m";
    public static final String RESET = "\033[0m";
}

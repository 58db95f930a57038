/*
 * Declares a terminal that runs one shell command in a working directory, sending its output and
 * errors to print streams or writers.
 */
package io.github.callazo.gitSql.bash;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Path;

/**
 * Терминал для управления subShell
 */
public interface BashIO {
    void runCommand(String command, PrintStream out, PrintStream err, Path wd);
    void runCommand(String command, PrintWriter out, PrintWriter err, Path wd);
}

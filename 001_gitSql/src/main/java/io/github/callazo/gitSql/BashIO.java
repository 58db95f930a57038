/*
 * Runs a shell command in a directory, printing to given streams.
 */
package io.github.callazo.gitSql;

import java.io.PrintStream;
import java.nio.file.Path;

public interface BashIO {
    void runCommand(String command, PrintStream out, PrintStream err, Path jump);
}

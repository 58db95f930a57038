/*
 * Builds git command lines and hands each to a BashIO to run in a given directory, single-quoting
 * user-supplied paths and URIs.
 */
package io.github.callazo.gitSql;

import java.io.PrintStream;
import java.nio.file.Path;

public class GitCommands {


    public static void clone(String target, BashIO bash, PrintStream out, PrintStream err, String uri, boolean isQuiet, Path cd, String authHeader) {
        // Quiet mode adds --quiet; otherwise only a blank is inserted.
        String props = isQuiet? " --quiet":" ";
        // Because of &&, git clone runs only if ssh-add succeeds; the auth header is inserted as
        // given.
        bash.runCommand("ssh-add && git clone -c core.protectNTFS=true "+authHeader+" " + Bash.escape(uri) + props + " " + Bash.escape(target), out, err, cd);
    }

    public static void add(Path repo, BashIO bash, Path relative, PrintStream out, PrintStream err) {
        bash.runCommand("git add "+Bash.escape(Bash.toPosix(relative)), out, err, repo);
    }

    public static void commit(Path repo, BashIO bash, PrintStream out, PrintStream err) {
        // The -a flag stages changes to tracked files before committing under the fixed message.
        bash.runCommand("git commit -a -m \"msg\"", out, err, repo);
    }

    public static void push(Path repo, BashIO bash,PrintStream out, PrintStream err, String authHeader) {

        bash.runCommand("ssh-add && git push "+authHeader, out, err, repo);
    }

}

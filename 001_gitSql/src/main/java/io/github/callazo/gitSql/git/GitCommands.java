/*
 * Builds git shell commands and runs them through a BashIO in a given working directory. Query
 * methods send stdout through LogWriter.fork, so it is both logged and captured in a byte buffer.
 * They then parse the captured text line by line into Optionals or streams of VersionControl and
 * RemoteSource records. Action methods pass the caller's writers straight through and return
 * nothing. Commands that reach a remote can put an ssh-add line ahead of git.
 */
package io.github.callazo.gitSql.git;

import io.github.callazo.gitSql.bash.Bash;
import io.github.callazo.gitSql.bash.BashIO;
import io.github.callazo.gitSql.bash.LogWriter;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

public class GitCommands {
    public final static String ALL_BRANCHES = "";
    /**
     * Expands to "--not" plus the escaped name master; placed in a git log query, it excludes
     * commits reachable from master.
     */
    public final static String NO_MASTER_COMMITS = notBranch("master");

    /**
     * Reads the current branch name as the first line of rev-parse output; the Optional is empty
     * when git prints nothing to stdout.
     */
    public static Optional<String> getBranch(Path repo, BashIO bash, PrintWriter outL, PrintWriter err) {
        var out = new ByteArrayOutputStream();
        bash.runCommand("git rev-parse --abbrev-ref HEAD", LogWriter.fork(out, outL), err, repo);
        return out
                .toString()
                .lines()
                .findFirst();
    }

    /**
     * Produces a revision range padded with spaces so it can be spliced between other git log
     * arguments; from a1 and to b2 it gives " a1..b2 " once each side is escaped.
     */
    public static String periodHash(String from, String to) {
        return String.format(" %s..%s ", Bash.escape(from), Bash.escape(to));
    }

    public static String sinceHash(String from) {
        return periodHash(from,"");
    }

    public static String notBranch(String branch) {
        return String.format("--not %s", Bash.escape(branch));
    }
    /**
     * Lists each changed path once with its status letter. grep keeps only lines that start with a
     * capital letter followed by a word boundary, which drops commit headers and messages. sort on
     * the tab-separated second field with -u then keeps one line per path. branch and query are
     * inserted into the command as given.
     */
    public static Stream<VersionControl.Change> filesChangedQuery(Path repo, String branch, String query, BashIO bash, PrintWriter outL, PrintWriter err) {
        var out = new ByteArrayOutputStream();
        bash.runCommand(String.format("git log %s --name-status %s | grep -E '^[A-Z]\\b' | sort -t '\t' -k 2,2 -u",branch, query), LogWriter.fork(out, outL), err, repo);
        // Tabs, git's field separator, become ';' and doubled separators are squeezed twice, so
        // "M\t\tsrc/A.java" ends up as "M;src/A.java". A path keeps its spaces.
        return out
                .toString()
                .lines()
                .map(cBr -> cBr.replaceAll("\\t", ";"))
                .map(cBr -> cBr.replace(";;", ";"))
                .map(cBr -> cBr.replace(";;", ";"))
                .map(cLine -> VersionControl.Change.builder().type(cLine.split(";")[0]).file(cLine.split(";")[1]).build())
                ;
    }

    /**
     * Merges the given commit into the checked-out branch of repo; output goes to the caller's
     * writers unparsed.
     */
    public static void merge(Path repo, String headHash, BashIO bash, PrintWriter outL, PrintWriter err) {
        bash.runCommand(String.format("git merge %s", Bash.escape(headHash)), outL, err, repo);
    }

    /**
     * Creates a new branch named branch and switches to it; the other checkout overload, taking a
     * hash and an ssh flag, switches without creating.
     */
    public static void checkout(Path repo, String branch, BashIO bash, PrintWriter outL, PrintWriter err) {
        bash.runCommand(String.format("git checkout -b %s", Bash.escape(branch)), outL, err, repo);
    }

    /**
     * Lists remote heads without a local clone. Each ls-remote line is normalised as in
     * filesChangedQuery but on any whitespace, and only refs/heads entries are kept.
     * "abc123\trefs/heads/main" becomes "abc123;main", giving hash abc123 and name main.
     * authHeader lands between git and ls-remote, where git's global options go.
     */
    public static Stream<RemoteSource.BranchHead> getRemoteBranches(String origin, BashIO bash, PrintWriter outL, PrintWriter err, String authHeader, boolean useSShAgent) {
        var out = new ByteArrayOutputStream();
        // When the agent is wanted, ssh-add goes on its own line ahead of the git command in the
        // same command string.
        var sshAgent = useSShAgent ? "ssh-add"+System.lineSeparator() : "";
        bash.runCommand(String.format(sshAgent+"git %s ls-remote --heads %s ", authHeader, Bash.escape(origin)), LogWriter.fork(out, outL), err, Path.of(""));
        return out
                .toString()
                .lines()
                .map(cBr -> cBr.replaceAll("\\s", ";"))
                .map(cBr -> cBr.replace(";;", ";"))
                .map(cBr -> cBr.replace(";;", ";"))
                .filter(cBr -> cBr.contains("refs/heads/"))
                .map(cBr -> cBr.replace("refs/heads/",""))
                .map(cBr -> RemoteSource.BranchHead.builder().hash(cBr.split(";")[0]).name(cBr.split(";")[1]).build())
                ;
    }

    /**
     * Clones uri into target under cd, with core.protectNTFS set for the new repository; isQuiet
     * adds --quiet, otherwise a blank takes its place.
     */
    public static void clone(String target, BashIO bash, PrintWriter out, PrintWriter err, String uri, boolean isQuiet, Path cd, String authHeader, boolean useSShAgent) {
        var props = isQuiet ? " --quiet" : " ";
        var sshAgent = useSShAgent ? "ssh-add"+System.lineSeparator() : "";
        bash.runCommand(sshAgent+"git clone -c core.protectNTFS=true "+ authHeader + " " + Bash.escape(uri) + props + " " + Bash.escape(target), out,err, cd);
    }

    /**
     * Same as the other clone but fetches only the named branch, through --single-branch --branch.
     */
    public static void clone(String target, BashIO bash, PrintWriter out, PrintWriter err, String uri, boolean isQuiet, Path cd, String authHeader, boolean useSShAgent, String branch) {
        var props = isQuiet ? " --quiet" : " ";
        var sshAgent = useSShAgent ? "ssh-add"+System.lineSeparator() : "";
        bash.runCommand(sshAgent+"git clone -c core.protectNTFS=true --single-branch --branch " + Bash.escape(branch) + " " + authHeader + " " + Bash.escape(uri) + props + " " + Bash.escape(target), out,err, cd);
    }

    /**
     * The relative path is converted by Bash.toPosix before escaping, and git runs inside repo so
     * the path is taken from its root.
     */
    public static void  add(Path repo, BashIO bash,  Path relative, PrintWriter out, PrintWriter err) {
        bash.runCommand("git add " + Bash.escape(Bash.toPosix(relative)), out,err, repo);
    }
    public static void  commit(Path repo, BashIO bash, PrintWriter out, PrintWriter err) {
        // -a also stages every modified or deleted tracked file, so a commit takes more than what
        // add staged; the message is always the fixed text msg.
        bash.runCommand("git commit -a -m \"msg\"", out,err, repo);
    }

    public static void push(Path repo, BashIO bash, PrintWriter out, PrintWriter err, boolean useSShAgent) {
        var sshAgent = useSShAgent ? "ssh-add"+System.lineSeparator() : "";
        bash.runCommand(sshAgent+"git push ", out,err, repo);
    }

    /**
     * Switches the working tree to hash, or any ref, without creating a branch.
     */
    public static void checkout(Path repo, String hash, BashIO bash, PrintWriter out, PrintWriter err, boolean useSShAgent) {
        var sshAgent = useSShAgent ? "ssh-add"+System.lineSeparator() : "";
        bash.runCommand(sshAgent+"git checkout "+Bash.escape(hash), out,err, repo);
    }

    public static void pull(Path repo, BashIO bash, PrintWriter out, PrintWriter err, boolean useSShAgent) {
        var sshAgent = useSShAgent ? "ssh-add"+System.lineSeparator() : "";
        bash.runCommand(sshAgent+"git pull", out,err, repo);
    }

    public static Stream<VersionControl.Commit> commitsList(Path repo, BashIO bash, PrintWriter outL, PrintWriter err) {
        var out = new ByteArrayOutputStream();
        // %cI is the committer date in strict ISO 8601 and %H the full hash, joined by a comma;
        // git log lists newest first, so the first element is the most recent commit.
        bash.runCommand("git --no-pager log --pretty=%cI,%H ", LogWriter.fork(out, outL), err, repo);
        return out
                .toString()
                .lines()
                .map(cLine -> VersionControl.Commit.builder().timestamp(cLine.split(",")[0]).hash(cLine.split(",")[1]).build())
                ;
    }

    /**
     * Yields the origin remote URL; empty when no origin is configured, since git then prints
     * nothing.
     */
    public static Optional<String> getOrigin(Path repo, BashIO bash, PrintWriter outL, PrintWriter err) {
        var out = new ByteArrayOutputStream();
        bash.runCommand("git config --get remote.origin.url", LogWriter.fork(out, outL), err, repo);
        return out
                .toString()
                .lines()
                .findFirst();
    }
}

/*
 * Static wrappers that build git and ssh-add command lines, run them in the terminal's current
 * directory, and parse stdout into Change, BranchHead and Commit records. Query methods use exec
 * and throw a RuntimeException carrying stderr on a non-zero exit, while mutating methods use
 * eval. Callers must cd into the working tree first; RemoteOrigin and VersionedFiles do so inside
 * TerminalSandBox.lockDir.
 */
package io.github.callazo.gitSql.git;

import io.github.zebin.javabash.process.TextTerminal;
import io.github.zebin.javabash.sandbox.PosixUtils;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

public class GitBindings {

    /**
     * As the branch argument of filesChangedQuery this inserts nothing into the git log command.
     */
    public static final String ALL_BRANCHES = "";
    /**
     * Evaluates to "--not master"; passed as a query, it excludes commits reachable from master.
     */
    public static final String NO_MASTER_COMMITS = GitBindings.notBranch("master");

    public static Optional<String> getBranch(TextTerminal bash) {
        StringWriter out = new StringWriter();
        StringWriter err = new StringWriter();

        int exec = bash.exec("git rev-parse --abbrev-ref HEAD", out::append, err::append);
        if(exec!=0) {
            throw new RuntimeException("Could not get branch: " + err);
        }
        // An empty Optional results only when git prints nothing; otherwise the first output line
        // is the abbreviated ref.
        return out.toString().lines().findFirst();
    }

    public static String periodHash(String from, String to) {
        // The surrounding spaces let the range be spliced into a command line without extra
        // spacing; for example, periodHash("a1", "b2") gives " a1..b2 ", and sinceHash("a1") gives
        // " a1.. ", which git reads as a1 up to HEAD.
        return String.format(" %s..%s ", from, to);
    }

    public static String sinceHash(String from) {
        return periodHash(from, "");
    }

    public static String notBranch(String branch) {
        return String.format("--not %s", branch);
    }


    public static Stream<VersionControl.Change> filesChangedQuery(String branch, String query, TextTerminal bash) {
        StringWriter out = new StringWriter();
        StringWriter err = new StringWriter();
        // grep keeps only name-status lines that start with a single capital status letter, and
        // sort -u on the tab-separated second field keeps one entry per path.
        int exec = bash.exec(String.format(
            "git log %s --name-status %s | grep -E '^[A-Z]\\b' | sort -t '\t' -k 2,2 -u", branch, query), out::append, err::append);
        if(exec!=0) {
            throw new RuntimeException("Could not list changes: " + err);
        }

        // Example: "M\tsrc/a.txt" becomes "M;src/a.txt", which yields type M and file src/a.txt;
        // the two ";;" replacements collapse doubled separators.
        return out
            .toString()
            .lines()
            .map(cBr -> cBr.replaceAll("\\t", ";"))
            .map(cBr -> cBr.replace(";;", ";"))
            .map(cBr -> cBr.replace(";;", ";"))
            .map(cLine -> VersionControl.Change.builder()
                .type(cLine.split(";")[0])
                .file(cLine.split(";")[1])
                .build());
    }

    public static void merge(String headHash, TextTerminal bash) {
        bash.eval(String.format("git merge %s", headHash));
    }

    public static Stream<BranchHead> getRemoteBranches(String origin, TextTerminal bash, boolean authHeader) {
        StringWriter out = new StringWriter();

        StringWriter err = new StringWriter();
        // With authHeader, the bearer token comes from $API_TOKEN, which the shell expands when
        // the command runs, so the token never appears in the Java string.
        int exec = bash.exec(String.format("git %s ls-remote --heads %s ",
            authHeader ? "-c http.extraHeader=\"Authorization: Bearer $API_TOKEN\"" : "", PosixUtils.escape(origin)), out::append, err::append);
        if(exec!=0) {
            throw new RuntimeException("Could not list remote branches: " + err);
        }

        // ls-remote prints "<hash>\trefs/heads/<name>"; for example, "abc\trefs/heads/main" yields
        // hash abc and name main, and non-head refs are filtered out.
        return out
            .toString()
            .lines()
            .map(cBr -> cBr.replaceAll("\\s", ";"))
            .map(cBr -> cBr.replace(";;", ";"))
            .map(cBr -> cBr.replace(";;", ";"))
            .filter(cBr -> cBr.contains("refs/heads/"))
            .map(cBr -> cBr.replace("refs/heads/", ""))
            .map(cBr -> BranchHead.builder()
                .hash(cBr.split(";")[0])
                .name(cBr.split(";")[1])
                .build());
    }

    public static void clone(String target, TextTerminal bash, String uri, boolean isQuiet, boolean authHeader, String branch) {
        // A null branch clones all branches; otherwise only the named branch is fetched, and
        // core.protectNTFS is set on every clone.
        bash.eval(String.format(
            "git clone -c core.protectNTFS=true %s %s %s %s %s",
            branch != null ? "--single-branch --branch " + PosixUtils.escape(branch) : "",
            authHeader ? "-c http.extraHeader=\"Authorization: Bearer $API_TOKEN\"" : "",
            PosixUtils.escape(uri), isQuiet ? "--quiet" : "", PosixUtils.escape(target)));
    }

    public static void add(TextTerminal bash, Path relative) {
        bash.eval("git add " + PosixUtils.escape(PosixUtils.toPosix(relative)));
    }

    public static void commit(TextTerminal bash) {
        // The -a flag also stages modifications to tracked files that were not added explicitly,
        // and every commit gets the fixed message "msg".
        bash.eval("git commit -a -m \"msg\"");
    }

    public static Stream<VersionControl.Change> listStatus(TextTerminal bash) {
        StringWriter out = new StringWriter();
        StringWriter err = new StringWriter();
        int exec = bash.exec("git status --porcelain --untracked-files=no", out::append, err::append);
        if(exec!=0) {
            throw new RuntimeException("Could not list changes: " + err);
        }
        return out
            .toString()
            .lines()
            .map(cBr -> cBr.strip().replaceAll("\\s", ";"))
            .map(cBr -> cBr.replace(";;", ";"))
            .map(cBr -> cBr.replace(";;", ";"))
            .map(cLine -> VersionControl.Change.builder()
                .type(cLine.split(";")[0])
                .file(cLine.split(";")[1])
                .build());
    }

    public static boolean hasStatus(TextTerminal bash) {
        // The result is true when any tracked file has staged or unstaged changes.
        return !listStatus(bash).findAny().isEmpty();
    }

    public static void push(TextTerminal bash) {
        bash.eval("git push ");
    }

    public static void checkout(String hash, TextTerminal bash) {
        bash.eval("git checkout " + hash);
    }

    public static void pull(TextTerminal bash) {
        bash.eval("git pull");
    }

    public static Stream<VersionControl.Commit> commitsList(TextTerminal bash) {
        StringWriter sw = new StringWriter();
        StringWriter err = new StringWriter();
        // Each line is "<committer ISO-8601 date>,<full hash>", and it is split on the single
        // comma.
        int exec = bash.exec("git --no-pager log --pretty=%cI,%H ", sw::append, err::append);
        if(exec!=0) {
            throw new RuntimeException("Could not list commits: " + err);
        }
        return sw.toString().lines().map(cLine -> VersionControl.Commit.builder()
            .timestamp(cLine.split(",")[0])
            .hash(cLine.split(",")[1])
            .build());
    }

    public static void sshAgent(String pathOfKey, TextTerminal bash) {
        // With a null path, ssh-add runs without an argument and adds the agent's default
        // identities.
        bash.eval("ssh-add " + (pathOfKey != null ? pathOfKey : ""));
    }

    public static Optional<String> getOrigin(TextTerminal bash) {
        StringWriter sw = new StringWriter();
        StringWriter err = new StringWriter();
        // git config --get exits non-zero when the key is unset, so a repository with no origin
        // throws instead of returning an empty Optional.
        int exec = bash.exec("git config --get remote.origin.url", sw::append, err::append);
        if(exec!=0) {
            throw new RuntimeException("Could not get origin: " + err);
        }
        return sw.toString().lines().findFirst();
    }
}

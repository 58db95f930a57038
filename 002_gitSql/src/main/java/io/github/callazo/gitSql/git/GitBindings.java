/*
 * Builds git command lines, runs them on a TextTerminal and parses their text output into Change,
 * BranchHead and Commit values. Values passed through argument are shell-escaped, and null or
 * empty values drop out of the command. Commands run with exec either check the exit code and
 * throw with stderr, or discard errors and use whatever output arrived; commands run with eval
 * return nothing here. Parsers turn tabs or whitespace into semicolons and split on them, reading
 * the first fields.
 */
package io.github.callazo.gitSql.git;

import io.github.zebin.javabash.process.TextTerminal;
import io.github.zebin.javabash.sandbox.BashUtils;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class GitBindings {

    public final static String ALL_BRANCHES = "";

    /**
     * Evaluates to "--not master", a log query that excludes commits reachable from master.
     */
    public final static String NO_MASTER_COMMITS = notBranch("master");

    /**
     * Reads the checked-out branch via rev-parse, which prints HEAD when detached; a non-zero exit
     * throws with stderr, and empty output gives an empty Optional.
     */
    public static Optional<String> getBranch(TextTerminal bash) {
        StringWriter out = new StringWriter();
        StringWriter err = new StringWriter();
        int exec = bash.exec("git rev-parse --abbrev-ref HEAD", out::append, err::append);
        if (exec != 0) {
            throw new RuntimeException("Could not get branch: " + err);
        }
        return out.toString().lines().findFirst();
    }

    /**
     * Pads the range with spaces so it can be placed straight into a command; e.g.
     * periodHash("a1", "b2") gives " a1..b2 ".
     */
    public static String periodHash(String from, String to) {
        return String.format(" %s..%s ", from, to);
    }

    public static String sinceHash(String from) {
        // Leaves the end of the range open, so sinceHash("a1") gives " a1.. ".
        return periodHash(from, "");
    }

    public static String notBranch(String branch) {
        return String.format("--not %s", branch);
    }

    /**
     * Lists files changed in the log of branch narrowed by query, such as a range from periodHash.
     * The query is placed verbatim, so several options can be passed. grep keeps lines starting
     * with a capital status letter, and sort -u on the second tab field keeps one line per path.
     */
    public static Stream<Change> filesChangedQuery(String branch, String query, TextTerminal bash) {
        StringWriter out = new StringWriter();
        StringWriter err = new StringWriter();
        int exec = bash.exec(
                String.format("git log %s --name-status %s | grep -E '^[A-Z]\\b' | sort -t '\t' -k 2,2 -u", argument(branch), query),
                out::append, err::append);
        if (exec != 0) {
            throw new RuntimeException("Could not list changes: " + err);
        }

        // Tabs, git's field separator, become single separators: up to four collapse to one
        // semicolon after the two passes, so field 0 is the status and field 1 the path, spaces
        // kept.
        return out.toString().lines()
                .map(cBr -> cBr.replaceAll("\\t", ";"))
                .map(cBr -> cBr.replace(";;", ";"))
                .map(cBr -> cBr.replace(";;", ";"))
                .map(cLine -> Change.builder()
                        .type(cLine.split(";")[0])
                        .file(cLine.split(";")[1])
                        .build());
    }

    /**
     * Merges the given commit into the checked-out branch; a null or empty hash leaves a bare "git
     * merge".
     */
    public static void merge(String headHash, TextTerminal bash) {
        bash.eval(String.format("git merge %s", argument(headHash)));
    }

    /**
     * Null or empty becomes an empty string, so its slot in a formatted command disappears instead
     * of turning into an empty quoted argument.
     */
    private static String argument(String value) {
        return value == null || value.isEmpty() ? "" : BashUtils.escape(value);
    }

    public static void resetHard(TextTerminal bash) {
        bash.eval("git reset --hard");
    }

    public static Stream<BranchHead> getBranches(TextTerminal bash) {
        StringWriter out = new StringWriter();
        // Exit code and errors are ignored; a failure yields an empty stream. Each line is the
        // head's hash, then the short branch name.
        bash.exec("git for-each-ref --format='%(objectname) %(refname:short)' refs/heads/", out::append, k -> {
        });

        // Whitespace becomes the field separator; git ref names cannot contain spaces, so field 1
        // is the whole short name.
        return out.toString().lines()
                .map(cBr -> cBr.replaceAll("\\s", ";"))
                .map(cBr -> cBr.replace(";;", ";"))
                .map(cBr -> cBr.replace(";;", ";"))
                .map(cBr -> BranchHead.builder()
                        .hash(cBr.split(";")[0])
                        .name(cBr.split(";")[1])
                        .build());
    }

    /**
     * Lists the remote's heads with ls-remote. With authHeader, the header refers to $API_TOKEN,
     * which the shell expands from its environment, so the token is not part of the Java string.
     */
    public static Stream<BranchHead> getRemoteBranches(String origin, TextTerminal bash, boolean authHeader) {
        StringWriter out = new StringWriter();
        StringWriter err = new StringWriter();
        int exec = bash.exec(String.format("git %s ls-remote --heads %s ",
                        authHeader ? "-c http.extraHeader=\"Authorization: Bearer $API_TOKEN\"" : "",
                        argument(origin)
                ),
                out::append, err::append);
        if (exec != 0) {
            throw new RuntimeException("Could not list remote branches: " + err);
        }

        return out.toString().lines()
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

    /**
     * Clones into target with core.protectNTFS on; a non-null branch limits the clone to that
     * single branch, and unused option slots leave extra spaces that the shell ignores.
     */
    public static void clone(String target, TextTerminal bash, String uri, boolean isQuiet, boolean authHeader, String branch) {
        bash.eval(String.format("git clone -c core.protectNTFS=true %s %s %s %s %s",
                branch != null ? "--single-branch --branch " + argument(branch) : "",
                authHeader ? "-c http.extraHeader=\"Authorization: Bearer $API_TOKEN\"" : "",
                argument(uri),
                isQuiet ? "--quiet" : "",
                argument(target)
        ));
    }

    public static void add(TextTerminal bash, Path relative) {
        // The path is converted to POSIX separators before escaping.
        bash.eval("git add " + BashUtils.escape(BashUtils.toPosix(relative)));
    }

    public static void commit(TextTerminal bash) {
        // -a commits modified and deleted tracked files under a fixed message; new files must be
        // staged with add first.
        bash.eval("git commit -a -m \"msg\"");
    }

    /**
     * Porcelain lines look like " M path"; strip removes the leading space, so the code and path
     * become fields 0 and 1, e.g. "M;path" or "MM;path".
     */
    public static Stream<Change> listStatus(TextTerminal bash) {
        StringWriter out = new StringWriter();
        StringWriter err = new StringWriter();
        int exec = bash.exec("git status --porcelain --untracked-files=no", out::append, err::append);
        if (exec != 0) {
            throw new RuntimeException("Could not list changes: " + err);
        }

        return out.toString().lines()
                .map(cBr -> cBr.strip().replaceAll("\\s", ";"))
                .map(cBr -> cBr.replace(";;", ";"))
                .map(cBr -> cBr.replace(";;", ";"))
                .map(cLine -> Change.builder()
                        .type(cLine.split(";")[0])
                        .file(cLine.split(";")[1])
                        .build());
    }

    /**
     * True when porcelain status lists at least one change to a tracked file.
     */
    public static boolean hasStatus(TextTerminal bash) {
        return listStatus(bash).findAny().isPresent();
    }

    public static void push(TextTerminal bash) {
        bash.eval("git push ");
    }

    public static void push(TextTerminal bash, boolean isForce) {
        bash.eval("git push" + (isForce ? " -f" : ""));
    }

    public static void checkout(String hash, TextTerminal bash) {
        bash.eval("git checkout " + argument(hash));
    }

    public static void pull(TextTerminal bash) {
        bash.eval("git pull");
    }

    public static void pullAll(TextTerminal bash) {
        bash.eval("git pull --all");
    }

    /**
     * One commit per line of comma-separated fields. %P lists space-separated parents and is empty
     * for a root commit; split drops the trailing empty field there, leaving 7 fields, hence the
     * length check. E.g. a last field "p1 p2" gives two parents.
     */
    public static Stream<Commit> commitsList(TextTerminal bash) {
        StringWriter sw = new StringWriter();
        StringWriter err = new StringWriter();
        int exec = bash.exec("git --no-pager log --pretty=%cI,%H,%at,%ce,%cn,%ae,%an,%P", sw::append, err::append);
        if (exec != 0) {
            throw new RuntimeException("Could not list commits: " + err);
        }
        return sw.toString().lines()
                .map(cLine -> cLine.split(","))
                .map(split -> Commit.builder()
                        .timestamp(split[0])
                        .hash(split[1])
                        .unixTimestamp(split[2])
                        .committerEmail(split[3])
                        .committerName(split[4])
                        .authorEmail(split[5])
                        .authorName(split[6])
                        .parents(split.length > 7 ? Arrays.stream(split[7].split(" ")).toList() : List.of())
                        .build()
                );
    }

    public static void sshAgent(String pathOfKey, TextTerminal bash) {
        // A null path runs ssh-add with no argument.
        bash.eval("ssh-add " + (pathOfKey != null ? pathOfKey : ""));
    }

    public static Optional<String> getOrigin(TextTerminal bash) {
        StringWriter sw = new StringWriter();
        StringWriter err = new StringWriter();
        int exec = bash.exec("git config --get remote.origin.url", sw::append, err::append);
        // Exit status 1 means the key is not set: the repository has no origin.
        if (exec > 1) {
            throw new RuntimeException("Could not get origin: " + err);
        }
        // First line of output, or empty when no origin is configured.
        return sw.toString().lines().findFirst();
    }

    /**
     * True when hash is HEAD or an ancestor of it; only exit 0 counts, so status 1 and errors such
     * as an unknown hash both give false.
     */
    public static boolean contains(String hash, TextTerminal bash) {
        return bash.exec("git merge-base --is-ancestor " + argument(hash) + " HEAD", k -> {
        }, k -> {
        }) == 0;
    }

    public static void rebase(String onto, String from, String branch, TextTerminal bash) {
        // Replays the commits after from, up to branch, onto onto.
        bash.eval(String.format("git rebase --onto %s %s %s", argument(onto), argument(from), argument(branch)));
    }

    public static void branch(String baseBranch, String newBranch, TextTerminal bash) {
        // git branch takes the new name first and the start point second; the new branch is not
        // checked out.
        bash.eval(String.format("git branch %s %s", argument(newBranch), argument(baseBranch)));
    }

    public static void fetch(TextTerminal bash) {
        bash.eval("git fetch");
    }

    public static void setOrigin(String origin, TextTerminal bash) {
        // Registers the remote under the fixed name origin.
        bash.eval("git remote add origin " + argument(origin));
    }

    /**
     * Pushes the branch to the origin and tracks it there.
     */
    public static void setUpstream(String branch, String origin, TextTerminal bash) {
        bash.eval(String.format("git push --set-upstream %s %s", argument(origin), argument(branch)));
    }

    public static Optional<String> getUpstream(String branch, TextTerminal bash) {
        StringWriter sw = new StringWriter();
        // A branch that tracks nothing makes git fail, which gives an empty result.
        bash.exec(String.format("git rev-parse --abbrev-ref %s", argument(branch + "@{upstream}")), sw::append, k -> {
        });
        return sw.toString().lines().findFirst();
    }
}

package io.github.callazo.gitSql.git2;

import io.github.callazo.gitSql.bash.Bash;
import io.github.callazo.gitSql.git.RemoteSource;
import io.github.callazo.gitSql.git.VersionControl;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Bash commands implemented with git interface
 */
public class GitCommands2 {

    /**
     * Pass it to commands to operate with all branches
     */
    public static final String ALL_BRANCHES = "";

    /**
     * Pass it to commands to exclude commits from master branch
     */
    public static final String NO_MASTER_COMMITS = notBranch("master");

    /**
     * Get current branch
     *
     * @param bash bash session
     * @return branch name
     */
    public static Optional<String> getBranch(TerminalIO bash) {
        StringWriter out = new StringWriter();
        StringWriter err = new StringWriter();

        // Only the first line of stdout is kept; a detached HEAD makes git print "HEAD" here
        // rather than a branch name.
        int exec = bash.exec("git rev-parse --abbrev-ref HEAD", out::append, err::append);
        if (exec != 0) {
            throw new RuntimeException("Could not get branch: " + err);
        }

        return out.toString().lines().findFirst();
    }

    /**
     * Build hash period for git log collection
     *
     * @param from hash from
     * @param to   hash to
     * @return hashes period like `from..to`
     */
    public static String periodHash(String from, String to) {
        // The range is escaped as one shell word and padded with spaces so it can be spliced
        // between other git log arguments.
        return String.format(" %s ", Bash.escape(from + ".." + to));
    }

    /**
     * Add hash since
     *
     * @param from hash from
     * @return hashes period like `from..`
     */
    public static String sinceHash(String from) {
        // An empty upper bound gives "from..", which git reads as everything reachable from HEAD
        // but not from the given hash.
        return periodHash(from, "");
    }

    /**
     * Exclude branch from log
     *
     * @param branch branch to exclude
     * @return string for `git log` excludes subexpression
     */
    public static String notBranch(String branch) {
        // Only the branch name is escaped; "--not" stays a bare flag so git applies it to every
        // revision that follows.
        return String.format("--not %s", Bash.escape(branch));
    }

    /**
     * List changed files
     *
     * @param branch branch to check
     * @param query  revision query for `git log`
     * @param bash   bash session
     * @return list of changed files
     */
    public static Stream<VersionControl.Change> filesChangedQuery(String branch, String query, TerminalIO bash) {
        StringWriter out = new StringWriter();
        StringWriter err = new StringWriter();

        // The branch and query strings are inserted unescaped, so callers must pass values already
        // built by periodHash, sinceHash or notBranch. The grep keeps only status lines, and the
        // sort removes duplicate paths, so a file touched by many commits is listed once.
        int exec = bash.exec(
                String.format("git log %s --name-status %s | grep -E '^[A-Z]\\b' | sort -t '\t' -k 2,2 -u", branch, query),
                out::append,
                err::append
        );

        if (exec != 0) {
            throw new RuntimeException("Could not list changes: " + err);
        }

        // Tabs, git's field separator, become ';' and are collapsed twice, so up to four shrink to
        // one separator. Field 0 is then the status letter and field 1 is the path, spaces kept. A
        // rename line keeps only its old path in field 1.
        return out.toString()
                .lines()
                .map(cBr -> cBr.replaceAll("\\t", ";"))
                .map(cBr -> cBr.replace(";;", ";"))
                .map(cBr -> cBr.replace(";;", ";"))
                .map(cLine -> VersionControl.Change.builder()
                        .type(cLine.split(";")[0])
                        .file(cLine.split(";")[1])
                        .build()
                );
    }

    /**
     * Merge from hash
     * @param headHash hash to merge from
     * @param bash bash session
     */
    public static void merge(String headHash, TerminalIO bash) {
        bash.eval(String.format("git merge %s", Bash.escape(headHash)));
    }

    /**
     * List remote branches
     *
     * @param origin remote gitUri
     * @param bash bash
     * @param authHeader auth
     * @return list of remote branches
     */
    public static Stream<RemoteSource.BranchHead> getRemoteBranches(String origin, TerminalIO bash, String authHeader) {
        StringWriter out = new StringWriter();
        StringWriter err = new StringWriter();
        // A failed ls-remote throws rather than yielding an empty stream.
        int exec = bash.exec(
                String.format("git %s ls-remote --heads %s ", authHeader, Bash.escape(origin)),
                out::append,
                err::append
        );
        if (exec != 0) {
            throw new RuntimeException("Could not list remote branches: " + err);
        }

        // ls-remote prints "hash<TAB>refs/heads/name". After the separators are normalized and the
        // prefix is stripped, this becomes "hash;name".
        return out.toString()
                .lines()
                .map(cBr -> cBr.replaceAll("\\s", ";"))
                .map(cBr -> cBr.replace(";;", ";"))
                .map(cBr -> cBr.replace(";;", ";"))
                .filter(cBr -> cBr.contains("refs/heads/"))
                .map(cBr -> cBr.replace("refs/heads/", ""))
                .map(cBr -> RemoteSource.BranchHead.builder()
                        .hash(cBr.split(";")[0])
                        .name(cBr.split(";")[1])
                        .build()
                )
                ;
    }

    /**
     * Clones git repository from origin, which should be like `git@github.com:someuser/somerepo.git`
     *
     * @param target target dir
     * @param bash bash session
     * @param uri git origin
     * @param isQuiet suppress output
     * @param authHeader auth header for git command
     * @param branch single branch to clone; if null, all branches are cloned
     */
    public static void clone(String target, TerminalIO bash,
                             final String uri,
                             final boolean isQuiet,
                             final String authHeader,
                             String branch
    ) {
        String props = isQuiet ? " --quiet" : " ";
        // A null branch adds no branch flags, so every remote branch is cloned.
        final String s = (branch != null) ? "--single-branch --branch " + Bash.escape(branch) + " " : "";
        bash.eval(
                "git clone -c core.protectNTFS=true " + ((branch != null) ? s : "")
                        + authHeader
                        + " "
                        + Bash.escape(uri) + props + " " + Bash.escape(target)
        );
    }

    /**
     * Run `git add relative_file_path`
     *
     * @param bash bash session
     * @param relative relative file path
     */
    public static void add(TerminalIO bash, Path relative) {
        bash.eval("git add " + Bash.escape(Bash.toPosix(relative)));
    }

    /**
     * Run `git commit -a -m msg`
     *
     * @param bash bash session
     */
    public static void commit(TerminalIO bash) {
        // The -a flag also stages tracked files that were modified or deleted, even if they were
        // never passed to add. The commit message is always the fixed word "msg".
        bash.eval("git commit -a -m \"msg\"");
    }

    /**
     * Run `git push`
     *
     * @param bash bash session
     */
    public static void push(TerminalIO bash) {
        bash.eval("git push ");
    }

    /**
     * Runs `git checkout hash`
     *
     * @param hash hash to checkout
     * @param bash bash session
     */
    public static void checkout(String hash, TerminalIO bash) {
        bash.eval("git checkout " + Bash.escape(hash));
    }

    /**
     * Runs `git pull`
     *
     * @param bash bash session
     */
    public static void pull(TerminalIO bash) {
        bash.eval("git pull");
    }

    /**
     * Lists all commits
     *
     * @param bash bash session
     * @return git log
     */
    public static Stream<VersionControl.Commit> commitsList(TerminalIO bash) {
        StringWriter sw = new StringWriter();
        StringWriter err = new StringWriter();

        // Each line has the form "<ISO-8601 committer date>,<full hash>", newest first. Callers
        // rely on that order.
        int exec = bash.exec("git --no-pager log --pretty=%cI,%H ",
                sw::append,
                err::append
        );

        if (exec != 0) {
            throw new RuntimeException("Could not list commits: " + err);
        }

        return sw.toString()
                .lines()
                .map(cLine -> VersionControl.Commit.builder()
                        .timestamp(cLine.split(",")[0])
                        .hash(cLine.split(",")[1])
                        .build()
                );
    }

    /**
     * Adds ssh key to memory
     *
     * @param pathOfKey path to key. If null, then just `ssh-add`
     * @param bash bash session
     */
    public static void sshAgent(String pathOfKey, TerminalIO bash) {
        // A null path runs plain ssh-add, which loads the agent's default keys.
        bash.eval("ssh-add " + ((pathOfKey != null) ? Bash.escape(pathOfKey) : ""));
    }

    /**
     * Gets origin url
     *
     * @param bash bash session
     * @return url of origin
     */
    public static Optional<String> getOrigin(TerminalIO bash) {
        StringWriter sw = new StringWriter();
        StringWriter err = new StringWriter();

        // git config exits with status 1 when the key is unset, so a repository without an origin
        // throws here instead of returning empty.
        int exec = bash.exec("git config --get remote.origin.url",
                sw::append,
                err::append
        );

        if (exec != 0) {
            throw new RuntimeException("Could not get origin: " + err);
        }

        return sw
                .toString()
                .lines()
                .findFirst();
    }
}

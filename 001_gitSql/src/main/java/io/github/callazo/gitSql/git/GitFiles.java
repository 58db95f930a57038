/*
 * Treats a git working tree at source.getRoot() as a writable file system and as a version-control
 * view of the same repository. put, patch and erase touch files directly and queue each relative
 * path in filesToAdd. flush then runs git add for each queued path, commits and pushes, unless the
 * instance is read-only. History, checkout, pull, origin and branch queries delegate to
 * GitCommands. Each of those calls gets a fresh pair of LogWriters that render git's stdout and
 * stderr into debug log output and close when the call returns.
 */
package io.github.callazo.gitSql.git;

import io.github.callazo.gitSql.FSOffsetProxy;
import io.github.callazo.gitSql.FileSystem;
import io.github.callazo.gitSql.bash.Bash;
import io.github.callazo.gitSql.bash.BashCSS;
import io.github.callazo.gitSql.bash.BashIO;
import io.github.callazo.gitSql.bash.BashTML;
import io.github.callazo.gitSql.bash.LogWriter;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Git repo root
 */
public class GitFiles implements FileSystem, VersionControl, GitSource {
    private static final Logger log = LoggerFactory.getLogger(GitFiles.class);
    private final BashIO bash;

    /**
     * When true, flush does nothing, so writes stay only on disk and the queue keeps growing.
     */
    private final boolean isReadOnly;
    private final GitAuth authStrategy;

    private final GitSource source;
    /**
     * Relative paths touched since the last successful flush, split by flush on the line
     * separator; a path written twice is queued twice and staged twice.
     */
    private StringBuffer filesToAdd;
    /**
     * Cache for origin(): null means not yet looked up, while an empty Optional means looked up
     * and no URL was found.
     */
    private Optional<String> origin = null;
    
    public GitFiles(BashIO bash, boolean isReadOnly, GitAuth authStrategy, GitSource source) {
        this.bash = bash;
        this.isReadOnly = isReadOnly;
        this.authStrategy = authStrategy;
        this.source = source;
        filesToAdd = new StringBuffer();
    }

    public GitSource getSource() {
        return this.source;
    }

    /**
     * Creates or truncates the file under the root, creating parent directories first; the caller
     * owns the returned writer and must close it for the content to reach disk before flush stages
     * it.
     */
    @Override
    public Writer put(Path path) {
        try {
            var newFile = getAbs(path);
            Files.createDirectories(newFile.getParent());
            Bash.append(filesToAdd, path.toString());
            return new FileWriter(newFile.toFile(), false);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Path getAbs(Path path) {
        return source.getRoot().resolve(path);
    }

    @Override
    public boolean erase(Path path) {
        try {
            var newFile = getAbs(path);
            // Returns false for a missing file. The removed path is queued, so flush stages it.
            if(!Files.exists(newFile))
                return false;
            Files.deleteIfExists(newFile);
            Bash.append(filesToAdd, path.toString());
            return true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Like put but opens in append mode, so existing content is kept and new text goes at its end.
     */
    @Override
    public Writer patch(Path path) {
        try {
            var newFile = getAbs(path);
            Files.createDirectories(newFile.getParent());
            Bash.append(filesToAdd, path.toString());
            return new FileWriter(newFile.toFile(), true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A missing file surfaces as a RuntimeException wrapping FileNotFoundException; reads are
     * never queued.
     */
    @Override
    public Reader get(Path path) {
        try {
            return new FileReader(getAbs(path).toFile());
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean exists(Path path) {
        return getAbs(path).toFile().exists();
    }

    @Override
    public boolean isDir(Path path) {
        return getAbs(path).toFile().isDirectory();
    }

    /**
     * path is resolved against the repository root, so commands run relative to the checkout; the
     * returned string is always empty and output reaches only the given streams.
     */
    @Override
    public String run(String cmd, PrintStream stdOut, PrintStream stdErr, Path path) {
        bash.runCommand(cmd, stdOut, stdErr, source.getRoot().resolve(path));
        return "";
    }

    @Override
    public String run(String cmd, PrintWriter stdOut, PrintWriter stdErr, Path path) {
        bash.runCommand(cmd, stdOut, stdErr, source.getRoot().resolve(path));
        return "";
    }

    @Override
    public int run(String cmd, Consumer<String> stdOut, Consumer<String> stdErr) {
        return 0;
    }

    /**
     * Walks from the repository root but hands both callbacks paths relative to it; with root /r,
     * the file /r/a/b.txt is seen as a/b.txt.
     */
    @Override
    public void find(Function<Path, Boolean> needContinue, Consumer<Path> sayBye, Comparator<Path> sorting) {
        var root = this.source.getRoot();
        FileSystem.tVerse(root, p -> needContinue.apply(root.relativize(p)),  p -> sayBye.accept(root.relativize(p)), sorting);
    }

    @Override
    public void flush() {
        // Read-only instances return here, leaving the queue intact and running no git command.
        if(isReadOnly) {
            return;
        }
        var root = this.source.getRoot();

        // Staging is skipped for an empty queue, yet commit and push below still run.
        if(!filesToAdd.toString().isBlank()) {
            // Each queued entry gets its own git add call and its own logger pair; for a queue
            // holding a.txt and dir/b.txt, two add commands run. An exception from any entry stops
            // the remaining ones.
            Arrays
                    .stream(filesToAdd.toString().split(System.lineSeparator()))
                    .forEach(cFile -> {
                        try(
                                var errLog = new LogWriter(log::debug, true, f -> BashCSS.stdErrRender(new BashTML(f)).toString());
                                var outLog = new LogWriter(log::debug, true, f -> BashCSS.stdRender(new BashTML(f)).toString())
                            )
                        {
                            GitCommands.add(root, bash, Path.of(cFile), outLog.getPW(), errLog.getPW());
                        }catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
        }
        
        try(
                var errLog = new LogWriter(log::debug, true, f -> BashCSS.stdErrRender(new BashTML(f)).toString());
                var outLog = new LogWriter(log::debug, true, f -> BashCSS.stdRender(new BashTML(f)).toString())
            )
        {
            // Commits with -a, so tracked files changed outside put, patch or erase are included
            // too.
            GitCommands.commit(root, bash, outLog.getPW(), errLog.getPW());
        }catch (Exception e) {
            throw new RuntimeException(e);
        }

        try(
                var errLog = new LogWriter(log::debug, true, f -> BashCSS.stdErrRender(new BashTML(f)).toString());
                var outLog = new LogWriter(log::debug, true, f -> BashCSS.stdRender(new BashTML(f)).toString())
        )
        {
            GitCommands.push(root, bash, outLog.getPW(), errLog.getPW(), authStrategy.useSshAgent());
        }catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Reached only when add, commit and push all return without exception; otherwise the queue
        // is kept for a later flush.
        filesToAdd = new StringBuffer();
    }

    @Override
    public FileSystem cd(Path jump) {
        return new FSOffsetProxy(this, jump);
    }

    @Override
    public GitFiles seek(String commit) {
        try(
                var errLog = new LogWriter(log::debug, true, f -> BashCSS.stdErrRender(new BashTML(f)).toString());
                var outLog = new LogWriter(log::debug, true, f -> BashCSS.stdRender(new BashTML(f)).toString())
        )
        {
            // Checks out commit in the working tree, detaching HEAD when it is a hash, and returns
            // this for chaining; later reads see that commit's files.
            GitCommands.checkout(this.source.getRoot(), commit, bash, outLog.getPW(), errLog.getPW(), authStrategy.useSshAgent());
            return this;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public GitFiles pull() {
        try(
                var errLog = new LogWriter(log::debug, true, f -> BashCSS.stdErrRender(new BashTML(f)).toString());
                var outLog = new LogWriter(log::debug, true, f -> BashCSS.stdRender(new BashTML(f)).toString())
            )
        {
            GitCommands.pull(this.source.getRoot(), bash, outLog.getPW(), errLog.getPW(), authStrategy.useSshAgent());
            return this;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Stream<Commit> commits() {
        try(
                var errLog = new LogWriter(log::debug, true, f -> BashCSS.stdErrRender(new BashTML(f)).toString());
                var outLog = new LogWriter(log::debug, true, f -> BashCSS.stdRender(new BashTML(f)).toString())
            )
        {
            // The git output is captured into a string before commitsList returns, so the stream
            // stays usable after the loggers close.
            return GitCommands.commitsList(this.source.getRoot(), bash, outLog.getPW(), errLog.getPW());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Stream<? extends Change> changes(String hashFrom) {
        try(
                var errLog = new LogWriter(log::debug, true, f -> BashCSS.stdErrRender(new BashTML(f)).toString());
                var outLog = new LogWriter(log::debug, true, f -> BashCSS.stdRender(new BashTML(f)).toString())
            )
        {
            Path repo = this.source.getRoot();
            PrintWriter outL = outLog.getPW();
            PrintWriter err = errLog.getPW();
        // Lists paths changed after hashFrom as one Change per path, built through
        // filesChangedQuery.
        return GitCommands.filesChangedQuery(repo, GitCommands.ALL_BRANCHES, GitCommands.sinceHash(hashFrom), bash, outL, err);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Instant timestamp() {
        try(
                var errLog = new LogWriter(log::debug, true, f -> BashCSS.stdErrRender(new BashTML(f)).toString());
                var outLog = new LogWriter(log::debug, true, f -> BashCSS.stdRender(new BashTML(f)).toString())
            )
        {
            // Takes the newest commit because git log lists newest first; with no commits, get()
            // throws NoSuchElementException, which the catch wraps in RuntimeException.
            return GitCommands.commitsList(this.source.getRoot(), bash, outLog.getPW(), errLog.getPW()).findFirst().get().getTimestampInstant();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() throws Exception {
        // Flushing first means queued changes are committed and pushed before the source is
        // closed.
        this.flush();
        source.close();
    }

    public Optional<String> origin() {
        // The first call asks git and stores the result, even an empty one; later calls reuse it,
        // so a remote changed afterwards is not seen.
        if(null == origin) {
            try (
                    var errLog = new LogWriter(log::debug, true, f -> BashCSS.stdErrRender(new BashTML(f)).toString());
                    var outLog = new LogWriter(log::debug, true, f -> BashCSS.stdRender(new BashTML(f)).toString())
            ) {
                origin = GitCommands.getOrigin(this.source.getRoot(), bash, outLog.getPW(), errLog.getPW());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return origin;
    }

    /**
     * Not cached: each call runs rev-parse, so the answer follows checkouts made through seek.
     */
    public Optional<String> branch() {
        try(
                var errLog = new LogWriter(log::debug, true, f -> BashCSS.stdErrRender(new BashTML(f)).toString());
                var outLog = new LogWriter(log::debug, true, f -> BashCSS.stdRender(new BashTML(f)).toString())
        ) {
            return GitCommands.getBranch(this.source.getRoot(), bash, outLog.getPW(), errLog.getPW());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Path getRoot() {
        return source.getRoot();
    }

    /**
     * Equality and hashCode depend only on source, so two instances over the same source compare
     * equal whatever their read-only flag or pending queue.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GitFiles gitFiles = (GitFiles) o;
        return Objects.equals(source, gitFiles.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source);
    }
}

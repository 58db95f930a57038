package io.github.callazo.gitSql;

import io.github.callazo.gitSql.git.GitAuth;
import io.github.callazo.gitSql.git.RemoteOrigin;
import io.github.zebin.javabash.process.BashSession;
import io.github.zebin.javabash.sandbox.PosixPath;
import io.github.zebin.javabash.sandbox.TerminalFileManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A bash session moved into a temporary folder, with a working copy "seed" on branch trunk that
 * publish() turns into the bare remote "remote.git".
 */
public class Repos implements AutoCloseable {

    public final Path dir;
    public final Path seed;
    public final Path remote;
    /**
     * Field initialisers run before the constructor body, so fm exists when it moves below.
     */
    public final BashSession term = new BashSession();
    public final TerminalFileManager fm = new TerminalFileManager(term);
    private final List<RemoteOrigin> origins = new ArrayList<>();

    public Repos(Path dir) {
        this.dir = dir;
        seed = dir.resolve("seed");
        remote = dir.resolve("remote.git");
        // The session starts in dir, so relative paths in later session commands resolve there.
        fm.go(PosixPath.of(dir));
        // -b trunk fixes the branch name whatever git's default is.
        sh(dir, "git init -q -b trunk seed");
    }

    /**
     * The seed's branches as the bare remote, which the seed then tracks.
     */
    public String publish() {
        // Every call clones again; a second call fails because remote.git already exists, and
        // origin() calls this too.
        sh(dir, "git clone -q --bare seed remote.git");
        // Tracking origin/trunk lets plain git pull and push work in seed, as CacheTest relies on.
        sh(seed, "git remote add origin ../remote.git && git fetch -q && git branch -q -u origin/trunk");
        return remote.toString();
    }

    /**
     * A RemoteOrigin of the published remote, closed with the session.
     */
    public RemoteOrigin origin() {
        RemoteOrigin origin = new RemoteOrigin(publish(), fm, new GitAuth() {
        });
        origins.add(origin);
        return origin;
    }

    /**
     * Runs the command with bash in the folder and gives its output, trimmed.
     */
    public static String sh(Path dir, String command) {
        try {
            // A separate bash process, not the session in term, so the session's folder is left
            // alone.
            Process process = new ProcessBuilder("bash", "-c", command).directory(dir.toFile()).start();
            String out = new String(process.getInputStream().readAllBytes());
            String err = new String(process.getErrorStream().readAllBytes());
            // A non-zero exit throws with the command and its error output.
            if (process.waitFor() != 0) {
                throw new IllegalStateException(command + ": " + err);
            }
            return out.strip();
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the files (name, content, name, content...) and commits them all at the given epoch
     * second; gives the commit's hash.
     */
    public static String commit(Path repo, long epochSecond, String... files) {
        try {
            // files holds name/content pairs; an odd count throws at the last name.
            for (int i = 0; i < files.length; i += 2) {
                Path file = repo.resolve(files[i]);
                Files.createDirectories(file.getParent());
                Files.writeString(file, files[i + 1]);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Git's raw date form, e.g. 1700000000 gives "1700000000 +0000"; both dates are set so
        // commit times follow the given seconds.
        String date = epochSecond + " +0000";
        // add -A also stages deletions; rev-parse prints the new hash, which sh returns stripped.
        return sh(repo, "git add -A && GIT_AUTHOR_DATE='" + date + "' GIT_COMMITTER_DATE='" + date
                + "' git commit -q -m c && git rev-parse HEAD");
    }

    @Override
    public void close() throws Exception {
        // The origins are closed before the session they run on.
        for (RemoteOrigin origin : origins) {
            origin.close();
        }
        term.close();
    }
}

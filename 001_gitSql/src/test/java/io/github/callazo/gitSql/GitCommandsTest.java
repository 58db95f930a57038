/*
 * Drives GitCommands end to end against a local bare repository: clone, edit, add, commit and
 * push, then read the remote's HEAD to check both files arrived. Bash runs /bin/sh with a PATH
 * whose first folder holds an ssh-add script that exits 0. Because of that, the remote steps need
 * no real key agent. Error output is collected so a failing comparison can show it.
 */
package io.github.callazo.gitSql;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GitCommandsTest {

    @Test
    void cloneAddCommitPushReachTheRemote(@TempDir Path dir) throws Exception {
        // ssh-agent is the user's host: a stand-in ssh-add that succeeds comes first on the PATH
        Path bin = Files.createDirectories(dir.resolve("bin"));
        Path sshAdd = Files.writeString(bin.resolve("ssh-add"), "#!/bin/sh\nexit 0\n");
        sshAdd.toFile().setExecutable(true);
        Map<String, String> env = new HashMap<>(System.getenv());
        // Putting bin first makes the shell find this ssh-add before any other one.
        env.put("PATH", bin + ":" + env.get("PATH"));
        // Runtime.exec takes the environment as NAME=value strings.
        String[] envp = env.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new);
        Bash bash = new Bash(true, Runtime.getRuntime(), r -> {
            try {
                return r.exec(new String[]{"/bin/sh"}, envp);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        PrintStream out = new PrintStream(new ByteArrayOutputStream());
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        PrintStream err = new PrintStream(errBytes);

        Path remote = dir.resolve("remote.git");
        // Seeds the bare remote with one commit of a.txt, so the clone has a branch and history to
        // build on.
        bash.runCommand("git init --bare -q remote.git && git clone -q remote.git seed && cd seed"
                + " && echo one > a.txt && git add a.txt && git commit -q -m one && git push -q origin HEAD", out, err, dir);

        GitCommands.clone("work", bash, out, err, remote.toString(), true, dir, "");
        Path work = dir.resolve("work");
        Files.writeString(work.resolve("a.txt"), "two\n");
        Files.writeString(work.resolve("b.txt"), "new\n");
        // Only b.txt is added, but the final assertion also expects the edited, already tracked
        // a.txt to reach the remote as two.
        GitCommands.add(work, bash, Path.of("b.txt"), out, err);
        GitCommands.commit(work, bash, out, err);
        GitCommands.push(work, bash, out, err, "");

        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        // git show in the bare repository prints both files from HEAD in order. The collected
        // error text becomes the assertion message.
        bash.runCommand("git show HEAD:a.txt HEAD:b.txt", new PrintStream(shown), err, remote);
        assertEquals("two\nnew\n", shown.toString(), errBytes.toString());
    }
}

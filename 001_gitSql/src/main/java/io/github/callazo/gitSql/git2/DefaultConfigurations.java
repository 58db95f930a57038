/*
 * Takes the temporary home directory to be the terminal's current directory, read from pwd each
 * time getHomeTemporaryDir is called.
 */
package io.github.callazo.gitSql.git2;

import java.nio.file.Path;

public class DefaultConfigurations implements GitConfigurations{

    private final TerminalIO bash;

    public DefaultConfigurations(TerminalIO bash) {
        this.bash = bash;
    }

    @Override
    public Path getHomeTemporaryDir() {
        return Path.of(bash.eval("pwd"));
    }
}

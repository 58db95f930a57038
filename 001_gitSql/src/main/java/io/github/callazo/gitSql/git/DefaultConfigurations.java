/*
 * Supplies the home directory for temporary clones as the terminal's current directory, read by
 * running pwd.
 */
package io.github.callazo.gitSql.git;

import io.github.zebin.javabash.process.TextTerminal;

import java.nio.file.Path;

public class DefaultConfigurations implements GitConfigurations {

    private final TextTerminal bash;

    public DefaultConfigurations(TextTerminal bash) {
        this.bash = bash;
    }

    @Override
    public Path getHomeTemporaryDir() {
        return Path.of(bash.eval("pwd"));
    }
}

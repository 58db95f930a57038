/*
 * Supplies the file manager's current directory as the home temporary directory, so the result
 * follows whatever directory the shell is in.
 */
package io.github.callazo.gitSql.git;

import io.github.zebin.javabash.sandbox.AllFileManager;

import java.nio.file.Path;

public class DefaultConfigurations implements GitConfigurations {
    private final AllFileManager fm;

    public DefaultConfigurations(AllFileManager fm) {
        this.fm = fm;
    }

    @Override
    public Path getHomeTemporaryDir() {
        return fm.getCurrent().toPath();
    }
}

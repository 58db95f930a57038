package io.github.callazo.gitSql.git;

import io.github.zebin.javabash.process.TextTerminal;

/**
 * How a remote call gets its credentials; the caller hands a strategy in. The defaults need none,
 * as for a path or a public URL.
 */
public interface GitAuth {

    /**
     * Runs before a remote call; afterRemote is where its setup is undone.
     */
    default void beforeRemote(TextTerminal bash) {
    }

    default void afterRemote(TextTerminal bash) {
    }

    /**
     * By default, the URI goes out unchanged.
     */
    default String injectAuth(String gitUri) {
        return gitUri;
    }

    /**
     * True to send the token of the shell variable API_TOKEN as a bearer header.
     */
    default boolean useAuthHeader() {
        return false;
    }
}

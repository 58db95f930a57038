package io.github.callazo.gitSql.git;

import java.util.Optional;

/**
 * Declares remote-facing operations: pull, push, fetch, origin and branch upstream settings.
 */
public interface Origins {
    void pull();
    void push();

    void push(boolean isForce);

    void setOrigin(String origin);
    Optional<String> getOrigin();

    void fetch();

    void setUpstream(String branch, String origin);

    Optional<String> getUpstream(String branch);
}

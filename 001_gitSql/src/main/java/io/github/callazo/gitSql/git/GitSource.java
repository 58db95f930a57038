/*
 * Contract for a git working tree that can be located, pushed, pulled and closed.
 */
package io.github.callazo.gitSql.git;

import java.nio.file.Path;
import java.util.Optional;

public interface GitSource extends AutoCloseable {
    Path getRoot();
    void flush();
    void pull();
    Optional<String> origin();
    Optional<String> branch();
}

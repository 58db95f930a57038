/*
 * Declares navigation over a repository's history: seeking refs, listing commits and changes,
 * reading a timestamp, committing and resetting.
 */
package io.github.callazo.gitSql.git;

import java.time.Instant;
import java.util.stream.Stream;

public interface Versions {
    Versions seek(String ref);
    Stream<Commit> listCommits();
    boolean contains(String ref);

    Stream<? extends Change> getChanges(String ref);
    Stream<? extends Change> getChanges(String from, String to);

    Instant getTimestamp();


    void commit();
    void reset();
}

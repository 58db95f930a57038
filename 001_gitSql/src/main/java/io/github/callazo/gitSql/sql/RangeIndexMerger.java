/*
 * Wraps another TableSource to index its rows at several points in history. For each commit
 * GitUtils.getPoints picks between from and to, it moves the repository to that commit. It then
 * tags each row of a fresh delegate with the commit's timestamp, hash and origin, and the schema
 * gains those three columns.
 */
package io.github.callazo.gitSql.sql;

import io.github.callazo.gitSql.git.VersionedFiles;

import java.sql.SQLException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * индексация диапазона значений
 */
public class RangeIndexMerger implements TableSource {

    private static final Logger log = LoggerFactory.getLogger(RangeIndexMerger.class);

    /**
     * Called anew for the schema and for each commit's rows.
     */
    private final Supplier<TableSource> delegate;

    private final Instant from;
    private final Instant to;
    private final VersionedFiles dataSet;

    /**
     * A single instance taken at construction and used only by equals and hashCode.
     */
    private final TableSource cachedDelegate;

    public RangeIndexMerger(Supplier<TableSource> delegate, Instant from, Instant to, VersionedFiles dataSet) {
        this.delegate = delegate;
        this.from = from;
        this.to = to;
        this.dataSet = dataSet;
        this.cachedDelegate = delegate.get();
    }

    @Override
    public SqlUtils.SchemaBuilder createSchema() throws SQLException {
        return delegate.get().createSchema()
                .withColumn("ts_point")
                .withColumn("ts_hash")
                .withColumn("ts_origin")
                .withMerge("ts_point");
    }

    @Override
    public Stream<Map<String, String>> rows() {
        return GitUtils.getPoints(dataSet, from, to)
                .flatMap(commit -> {
                    // The seek runs lazily when the stream reaches this commit, so the delegate
                    // reads only after the repository has moved to it.
                    dataSet.getSource().seek(commit.getHash());
                    return delegate.get().rows()
                            .map(cRow -> {
                                // The row is copied because delegate rows may be immutable, as the
                                // Map.of rows from FilesIndexMerger are.
                                cRow = new HashMap<>(cRow);
                                cRow.put("ts_point", commit.getTimestamp());
                                cRow.put("ts_hash", commit.getHash());
                                cRow.put("ts_origin", dataSet.getSource().origin().orElse(dataSet.getRoot().toString()));
                                return cRow;
                            });
                });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RangeIndexMerger that = (RangeIndexMerger) o;
        return Objects.equals(from, that.from) &&
                Objects.equals(to, that.to) &&
                Objects.equals(cachedDelegate, that.cachedDelegate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(from, to, cachedDelegate, getClass().getName());
    }
}

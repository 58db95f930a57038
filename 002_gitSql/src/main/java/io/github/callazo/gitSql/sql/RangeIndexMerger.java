/*
 * Turns another table source into a time series by running it once per sampled commit of a data
 * set and tagging every row with that commit's timestamp, hash and origin. getPoints chooses the
 * commits, and rows() seeks the data set to each one before asking a fresh delegate for rows, so
 * the delegate reads that commit's files. The schema adds the three columns and puts the point
 * into the merge key and the unique indexes.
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
 * Wrapper for table sources to append timeseries columns
 */
public class RangeIndexMerger implements TableSource {

    private static final Logger log = LoggerFactory.getLogger(RangeIndexMerger.class);

    private final Supplier<TableSource> delegate;
    private final Instant from;
    private final Instant to;
    private final VersionedFiles dataSet;
    /**
     * Delegate obtained once at construction and used only by equals and hashCode; schema and rows
     * take a new one from the supplier each time.
     */
    private final TableSource cachedDelegate;

    public RangeIndexMerger(Supplier<TableSource> delegate,
                            Instant from, Instant to, VersionedFiles dataSet) {
        this.delegate = delegate;
        this.from = from;
        this.to = to;
        this.dataSet = dataSet;
        this.cachedDelegate = delegate.get();
    }

    @Override
    public SqlUtils.SchemaBuilder createSchema() throws SQLException {
        // Point is added to the merge key and to the delegate's unique indexes, so the same row at
        // different commits is kept separately.
        SqlUtils.SchemaBuilder schema = delegate.get().createSchema();
        // Turns an index such as UNIQUE NULLS ALL DISTINCT (origin, path) into one ending (origin,
        // path, ts_point); an index string not ending in a closing parenthesis is left unchanged.
        schema.getIndexes().replaceAll(index -> index.replaceFirst("\\)$", ", " + TimeSeriesQuery.COLUMN_NAME_POINT + ")"));
        return schema
                .withColumn(TimeSeriesQuery.COLUMN_NAME_POINT)
                .withColumn(TimeSeriesQuery.COLUMN_NAME_HASH)
                .withColumn(TimeSeriesQuery.COLUMN_NAME_ORIGIN)
                .withMerge(TimeSeriesQuery.COLUMN_NAME_POINT);
    }

    @Override
    public Stream<Map<String, String>> rows() {
        return GitUtils.getPoints(dataSet, from, to).flatMap(commit -> {
            // The seek has to come before the delegate's rows() call, since the delegate reads
            // from the data set's current position; the stream is lazy, so each seek happens as
            // its commit is reached.
            dataSet.getSource().seek(commit.getHash());
            return delegate.get().rows().map(cRow -> {
                // Copied because delegate rows may be immutable, as the Map.of rows of
                // FilesIndexMerger are.
                cRow = new HashMap<>(cRow);
                cRow.put(TimeSeriesQuery.COLUMN_NAME_POINT, commit.getTimestamp());
                cRow.put(TimeSeriesQuery.COLUMN_NAME_HASH, commit.getHash());
                cRow.put(TimeSeriesQuery.COLUMN_NAME_ORIGIN, dataSet.getSource().getOrigin().orElse(dataSet.getRoot().toString()));
                return cRow;
            });
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RangeIndexMerger that = (RangeIndexMerger) o;
        // Ignores the data set: two wrappers with the same range and equal cached delegates are
        // equal.
        return Objects.equals(from, that.from) && Objects.equals(to, that.to) && Objects.equals(cachedDelegate, that.cachedDelegate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(from, to, cachedDelegate, getClass().getName());
    }
}

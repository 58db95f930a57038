/*
 * Runs one SQL query per table name against a data set's view at each sampled commit and stores
 * the results, tagged with commit time, hash and origin, in this index's own store. reindex()
 * walks every data set and every commit from GitUtils.getPoints; for each table it seeks the
 * commit, gets the cached view from that table's indexer, runs the query and merges each result
 * row. The result table for a name is created on its first row, because its columns are the
 * query's columns plus the three tag columns. Per-table state lives in maps keyed by table name:
 * views, column aliases and whether the result table was created.
 */
package io.github.callazo.gitSql.sql;

import io.github.callazo.gitSql.git.Commit;
import io.github.callazo.gitSql.git.VersionedFiles;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index to build time series query result
 */
public final class TimeSeriesQuery extends PersistedIndex {
    private static final Logger log = LoggerFactory.getLogger(TimeSeriesQuery.class);

    public static final String COLUMN_NAME_POINT = "ts_point";
    public static final String COLUMN_NAME_HASH = "ts_hash";
    public static final String COLUMN_NAME_ORIGIN = "ts_origin";


    private final Collection<VersionedFiles> dataSetVersions;
    /**
     * Table name to data set to view; each pair's view is built once by the indexer and reused for
     * every commit.
     */
    private final Map<String, Map<VersionedFiles, JdbcView>> indexes;
    /**
     * Table name to the SQL run against that table's view; it needs an entry for every key of
     * indexers.
     */
    Map<String, String> queries;
    private final Map<String, Function<VersionedFiles, JdbcView>> indexers;
    private final Instant from;
    private final Instant to;
    /**
     * Column names per table, filled from the first result row only: the three tag columns, then
     * the query's column names. Later rows are taken to have the same columns.
     */
    private final Map<String, List<String>> resultAliases;
    /**
     * Whether the result table exists, per table; drop() resets every flag to false.
     */
    private final Map<String, AtomicBoolean> schemaStatuses;


    public TimeSeriesQuery(String sql, VersionedFiles dataSetVersions, Instant from, Instant to,
                           BiFunction<? super VersionedFiles, Path, ? extends JdbcView> indexer) {
        // Single data set and a single table named result; the view store for the data set sits
        // under run/tsq_dataset followed by the data set's root path.
        this(List.of(dataSetVersions),
                from, to,
                Map.of("result", git -> indexer.apply(git, Path.of("run", "tsq_dataset", git.getRoot().toString()))),
                Map.of("result", sql));
    }

    public TimeSeriesQuery(final Collection<VersionedFiles> dataSetVersions,
                           final Instant from, final Instant to,
                           final Map<String, Function<VersionedFiles, JdbcView>> indexers,
                           Map<String, String> queries) {
        super(Path.of("run", "tsq_result"));
        this.dataSetVersions = dataSetVersions;
        this.indexes = new HashMap<>();
        this.indexers = indexers;
        this.queries = queries;
        this.from = from;
        this.to = to;
        schemaStatuses = new HashMap<>();
        resultAliases = new HashMap<>();
    }

    private JdbcView getView(VersionedFiles versionControl, String table) {
        return indexes.computeIfAbsent(table, f -> new HashMap<>())
                .computeIfAbsent(versionControl,
                        f -> indexers.get(table).apply(versionControl));
    }

    private boolean getSchemaStatus(String table) {
        return schemaStatuses.computeIfAbsent(table, f -> new AtomicBoolean(false)).get();
    }

    private List<String> getAliases(String table) {
        return resultAliases.computeIfAbsent(table,  t -> new ArrayList<>());
    }

    private boolean setSchemaStatus(String table, boolean status) {
        return schemaStatuses.computeIfAbsent(table, f -> new AtomicBoolean(false)).getAndSet(status);
    }

    @Override
    protected void createSchema() throws SQLException {
        // nothing to do here as result schema depends on query and unknown yet at this point
    }

    @Override
    protected void reindex() {
        Connection connection = getConnection();
        // Every table at every sampled commit of every data set is merged before
        // super.createSchema() runs.
        this.dataSetVersions.forEach(cDataSet -> GitUtils.getPoints(cDataSet, from, to)
                .forEach(cPoint -> reindexCommit(cDataSet, cPoint, connection)));
        try {
            super.createSchema();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void reindexCommit(VersionedFiles dataSet, Commit cCommit, Connection indexConnection) {
        this.indexers.keySet().forEach(cTable -> {
            // Seeking before each table keeps every table's view on this commit; the cached view
            // is then dropped and the query runs on the view that drop returns.
            dataSet.getSource().seek(cCommit.getHash());
            JdbcView dataSetIndex = getView(dataSet, cTable).drop();
            // Origin falls back to the data set's root path when the source has none.
            SqlUtils.streamRows(rs -> prepareRow(cTable, dataSet.getSource()
                            .getOrigin().orElse(dataSet.getRoot().toString()), cCommit, rs),
                            SqlUtils.query(dataSetIndex.getConnection(), queries.get(cTable))).forEach(cRow -> {
                // Called for every row but creates the table only once, after the first row has
                // filled the aliases the schema needs.
                createResultTable(cTable);
                // The array holds all column names followed by all values, as prepareRow builds
                // it.
                SqlUtils.merge(indexConnection, cTable, cRow.toArray(String[]::new));
            });
        });
    }


    private LinkedList<String> prepareRow(String table, String origin, Commit cCommit, ResultSet rs) {
        // Checked once before the loop, so only the first call for a table adds headers even
        // though the list grows during the call. Example: a query returning columns a and b gives
        // aliases ts_point, ts_hash, ts_origin, a, b, and a result of those five names followed by
        // timestamp, hash, origin, a's value and b's value.
        final boolean needFillHeader = getAliases(table).isEmpty();
        if (needFillHeader) {
            getAliases(table).add(COLUMN_NAME_POINT);
            getAliases(table).add(COLUMN_NAME_HASH);
            getAliases(table).add(COLUMN_NAME_ORIGIN);
        }
        final List<String> row = new LinkedList<>();
        row.add(cCommit.getTimestampInstant().toString());
        row.add(cCommit.getHash());
        row.add(origin);

        SqlUtils.streamFields(rs).forEach(cColumn -> {
            if (needFillHeader) {
                getAliases(table).add(cColumn.getKey());
            }
            row.add(cColumn.getValue());
        });

        LinkedList<String> namesAndValues = new LinkedList<>(getAliases(table));
        namesAndValues.addAll(row);
        return namesAndValues;
    }


    private void createResultTable(String tableName) {
        if (getSchemaStatus(tableName)) {
            return;
        }

        // When the store is missing nothing is created and the flag stays false, so the next row
        // tries again.
        if (storeExists()) {
            try (Statement dml = getConnection().createStatement()) {
                StringBuilder sql = SqlUtils.renderSchema(tableName, getAliases(tableName));

                log.debug(CommitsIndex.renderSqlLog(sql.toString()));
                dml.execute(sql.toString());
                setSchemaStatus(tableName, true);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void close() {
        // The views opened per data set are closed first, so a later query over the same data set
        // does not reach their stores still open. drop closes through here too.
        indexes.values().forEach(cViews -> cViews.values().forEach(cView -> {
            try {
                cView.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        super.close();
    }

    @Override
    public TimeSeriesQuery drop() {
        TimeSeriesQuery drop = (TimeSeriesQuery) super.drop();
        // Resets the flags so result tables are created again after the store is dropped.
        schemaStatuses.forEach((t,v) -> v.set(false));
        return drop;
    }
}

/*
 * Runs SQL queries against each commit point of versioned datasets between from and to, storing
 * result rows in same-named tables tagged with the commit instant, hash and origin. reindex walks
 * the points from GitUtils.getPoints. For each commit and result table it seeks the source to that
 * commit, queries the table's cached JdbcView and builds a names-then-values row in prepareRow. It
 * then creates the table once through createResultTable and merges the row. Per-table state lives
 * in three maps: cached views, the column header, and a created flag that drop resets.
 */
package io.github.callazo.gitSql.sql;

import io.github.callazo.gitSql.git.VersionControl;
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

public final class TimeSeriesQuery extends PersistedIndex {

    private final static Logger log = LoggerFactory.getLogger(TimeSeriesQuery.class);
    public static final String COLUMN_NAME_POINT = "ts_point";
    public static final String COLUMN_NAME_HASH = "ts_hash";
    public static final String COLUMN_NAME_ORIGIN = "ts_origin";
    private final Collection<VersionedFiles> dataSetVersions;
    /**
     * Filled by getView, so an indexer runs at most once per table and dataset; VersionedFiles
     * serves as a map key.
     */
    private final Map<String, Map<VersionedFiles, JdbcView>> indexes;
    Map<String, String> queries;
    /**
     * Its keys name the result tables, and queries needs an entry under each key because
     * reindexCommit looks up the SQL by the same name.
     */
    private final Map<String, Function<VersionedFiles, JdbcView>> indexers;
    private final Instant from;
    private final Instant to;
    private final Map<String, List<String>> resultAliases;
    private final Map<String, AtomicBoolean> schemaStatuses;

    public TimeSeriesQuery(String sql,
                           VersionedFiles dataSetVersions,
                           Instant from, Instant to,
                           BiFunction<? super VersionedFiles, Path, ? extends JdbcView> indexer) {
        // Wraps one dataset and one query under the table name "result". The cast lets Map.of
        // infer the function type, and the view path is run/tsq_dataset followed by the dataset
        // root.
        this(List.of(dataSetVersions), from, to,
                Map.of("result", (Function<VersionedFiles, JdbcView>) git -> indexer.apply(git, Path.of("run", "tsq_dataset", git.getRoot().toString()))),
                Map.of("result", sql));
    }


    public TimeSeriesQuery(Collection<VersionedFiles> dataSetVersions,
                           Instant from, Instant to,
                           Map<String, Function<VersionedFiles, JdbcView>> indexers,
                           Map<String, String> queries
    ) {

        super(Path.of("run", "tsq_result"));
        this.dataSetVersions = dataSetVersions;
        this.indexes = new HashMap<>();
        this.indexers = indexers;
        this.queries = queries;
        this.from = from;
        this.to = to;
        this.schemaStatuses = new HashMap<>();
        this.resultAliases = new HashMap<>();

    }


    private JdbcView getView(VersionedFiles versionControl, String table) {
        return indexes.computeIfAbsent(table, f -> new HashMap<>())
                .computeIfAbsent(versionControl, f -> indexers.get(table).apply(versionControl));
    }

    private boolean getSchemaStatus(String table) {
        return schemaStatuses.computeIfAbsent(table, f -> new AtomicBoolean(false)).get();
    }

    private List<String> getAliases(String table) {
        return resultAliases.computeIfAbsent(table, t -> new ArrayList<>());
    }

    /**
     * Returns the previous flag.
     */
    private boolean setSchemaStatus(String table, boolean status) {
        return schemaStatuses.computeIfAbsent(table, f -> new AtomicBoolean(false)).getAndSet(status);
    }


    @Override
    protected void createSchema() throws SQLException {
        // Result tables are created lazily per query in createResultTable
    }

    @Override
    protected void reindex() {

        Connection connection = this.getConnection();

        dataSetVersions.forEach(cDataSet -> GitUtils.getPoints(cDataSet, from, to)
                .forEach(cPoint -> reindexCommit(cDataSet, cPoint, connection)));

        try {
            super.createSchema();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private void reindexCommit(VersionedFiles dataSet, VersionControl.Commit cCommit, Connection indexConnection) {
        indexers.keySet().forEach(cTable -> {
            // Seeking inside the table loop puts the source back on this commit before each
            // table's view is taken.
            dataSet.getSource().seek(cCommit.getHash());

            JdbcView dataSetIndex = getView(dataSet, cTable).drop();
            // streamRows reads all rows before any merge. So prepareRow has filled the table
            // header before createResultTable reads it.
            ResultSet rs = SqlUtils.query(dataSetIndex.getConnection(), queries.get(cTable));

            // таблица : точка git:row
            SqlUtils.streamRows(rs1 -> prepareRow(cTable, dataSet.getSource().origin().orElse(dataSet.getRoot().toString()), cCommit, rs1), rs)
                    .forEach(cRow -> {

                        createResultTable(cTable);

                        // The varargs merge uses the first name, ts_point, as conflict key. A row
                        // whose commit instant is already stored in the table therefore updates
                        // that row instead of adding one.
                        SqlUtils.merge(indexConnection, cTable, cRow.toArray(String[]::new));
                    });
        });
    }


    private LinkedList<String> prepareRow(String table, String origin, VersionControl.Commit cCommit, ResultSet rs) {
        // The header is filled only while the alias list is empty, that is, for a table's first
        // row. Later rows reuse it, so they need the same columns in the same order.
        boolean needFillHeader = getAliases(table).isEmpty();

        // Fill header
        if (needFillHeader) {
            getAliases(table).add(COLUMN_NAME_POINT);
            getAliases(table).add(COLUMN_NAME_HASH);
            getAliases(table).add(COLUMN_NAME_ORIGIN);
        }

        List<String> row = new LinkedList<>();
        row.add(cCommit.getTimestampInstant().toString());
        row.add(cCommit.getHash());
        row.add(origin);

        SqlUtils.streamFields(rs).forEach(cColumn -> {
            if (needFillHeader) {
                getAliases(table).add(cColumn.getKey());
            }
            row.add(cColumn.getValue());
        });

        // Names come first, then values; for example, a query column N with value 5 gives
        // [ts_point, ts_hash, ts_origin, N, instant, hash, origin, 5].
        LinkedList<String> namesAndValues = new LinkedList<>(getAliases(table));
        namesAndValues.addAll(row);
        return namesAndValues;
    }

    private void createResultTable(String tableName) {
        if (getSchemaStatus(tableName)) {
            return;
        }

        // If storeExists is false, nothing is created and the flag stays false, so the next row
        // tries again.
        if (storeExists()) {
            try (Statement dml = this.getConnection().createStatement()) {
                final StringBuilder sql = SqlUtils.renderSchema(tableName, this.getAliases(tableName));
                log.debug(CommitsIndex.renderSqlLog(sql.toString()));
                dml.execute(sql.toString());
                setSchemaStatus(tableName, true);

            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

    }

    @Override
    public TimeSeriesQuery drop() {
        TimeSeriesQuery drop = (TimeSeriesQuery) super.drop();
        // Clearing the created flags makes the tables get created again after the drop; the column
        // headers are kept.
        this.schemaStatuses.forEach((t, v) -> v.set(false));
        return drop;
    }
}

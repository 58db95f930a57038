/*
 * Persisted index that copies the rows of several TableSource objects into its own tables and
 * records each source in a source_log table keyed by the source's hashCode. init first sets up the
 * base index, then creates source_log and each source's table. reindex then upserts a log entry
 * and merges every row of each source, with each source's merge columns as the match key.
 */
package io.github.callazo.gitSql.sql;

import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SuperAggregation extends PersistedIndex {

    private static final Logger log = LoggerFactory.getLogger(SuperAggregation.class);


    private final Collection<TableSource> sources;

    public SuperAggregation(Path storeDir, Collection<TableSource> sources) {
        super(storeDir);
        this.sources = sources;
    }

    @Override
    protected void createSchema() throws SQLException {
        super.createSchema();
        log.info("Creating schema...");
        try (Statement dml = this.getConnection().createStatement()) {

            // The unique index on hash matches the merge key, so the table keeps one log row per
            // source hash.
            String sourceLogDml = new SqlUtils.SchemaBuilder("source_log")
                    .withColumn("hash")
                    .withColumn("timestamp")
                    .withColumn("version")
                    .withMerge("hash")
                    .withIndex("UNIQUE NULLS ALL DISTINCT (hash)")
                    .toDML();
            log.debug("Executing DML: " + CommitsIndex.renderSqlLog(sourceLogDml));
            dml.execute(sourceLogDml);

            // A source's createSchema throws the checked SQLException, which the forEach lambda
            // cannot pass on, so it is wrapped here.
            sources.forEach(cSource -> {
                try {
                    String sourceDml = cSource.createSchema().toDML();
                    log.debug("Executing DML: " + CommitsIndex.renderSqlLog(sourceDml));
                    dml.execute(sourceDml);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            });


        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void init() {
        super.init();
        try {
            this.createSchema();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        reindex();
    }

    @Override
    protected void reindex() {
        super.reindex();
        sources.forEach(cSource -> {
            // Finds the version logged by an earlier run; this matches only if hashCode yields the
            // same number as it did then.
            Optional<Stream<Map.Entry<String, String>>> hashLog =
                    SqlUtils.streamRows(SqlUtils::streamFields,
                            SqlUtils.query(this.getConnection(),
                                    "SELECT version FROM source_log WHERE hash = " + cSource.hashCode() + ";"))
                            .findFirst();

            if (hashLog.isPresent()) {
                // If a log row exists, the source is replaced by the result of updates with the
                // stored version. That replacement is what the log upsert and the row merges below
                // use.
                String version = hashLog.get().filter(cEntr -> cEntr.getKey().equalsIgnoreCase("version")).findFirst().get().getValue();
                cSource = cSource.updates(version);
            }

            // Upserts on hash, so a repeat run refreshes timestamp and version instead of adding a
            // row.
            SqlUtils.merge(this.getConnection(), "source_log", List.of("hash"),
                    Map.of("hash", String.valueOf(cSource.hashCode()),
                            "timestamp", String.valueOf(LocalDateTime.now()),
                            "version", cSource.version()));

            // Copied because cSource was reassigned, and the lambda below can only capture an
            // effectively final variable.
            TableSource finalCSource = cSource;
            cSource.rows().forEach(cRow -> {
                try {
                    SqlUtils.merge(this.getConnection(), finalCSource.createSchema().getAlias(), finalCSource.createSchema().getMergeColumns(), cRow);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            });
        });

    }

    @Override
    public SuperAggregation drop() {
        return (SuperAggregation) super.drop();
    }
}

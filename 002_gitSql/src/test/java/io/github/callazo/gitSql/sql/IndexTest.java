/*
 * Checks the SQL indexes built from a VersionedFiles clone. Three commits add and change JSON
 * files under a and c, beside a non-JSON notes.txt. FilesIndex holds one row per JSON file in the
 * working tree. SuperAggregation stores each merger's table plus a source_log of the indexed
 * version, and on reopening it updates only from that version. RangeIndexMerger and
 * TimeSeriesQuery repeat indexing or a query at the commits GitUtils.getPoints chooses between two
 * instants.
 */
package io.github.callazo.gitSql.sql;

import io.github.callazo.gitSql.FileSystemUtils;
import io.github.callazo.gitSql.Repos;
import io.github.callazo.gitSql.git.Commit;
import io.github.callazo.gitSql.git.VersionedFiles;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static io.github.callazo.gitSql.Repos.commit;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A repository of JSON files in folders, and one that is not JSON, over three commits.
 */
class IndexTest {

    /**
     * Commits are made at T, T + 100 and T + 1000, so the range T to T + 1000 covers all three.
     */
    static final long T = 1_700_000_000L;

    @TempDir
    Path dir;
    Repos repos;
    String first;
    String second;
    String third;
    VersionedFiles files;

    @BeforeEach
    void setUp() {
        repos = new Repos(dir);
        first = commit(repos.seed, T, "a/one.json", "{\"v\":1}", "a/b/two.json", "{\"v\":2}", "notes.txt", "x");
        second = commit(repos.seed, T + 100, "a/one.json", "{\"v\":11}");
        third = commit(repos.seed, T + 1000, "c/three.json", "{\"v\":3}");
        files = new VersionedFiles(false, repos.origin(), repos.term);
    }

    @AfterEach
    void tearDown() throws Exception {
        repos.close();
        // Removes a run folder in the process's working directory if one was left there.
        if (Files.exists(Path.of("run"))) {
            FileSystemUtils.deleteRecursively(Path.of("run"));
        }
    }

    /**
     * Joins each row's field values with "|", giving one string per row for compact assertions.
     */
    static List<String> rows(Connection connection, String sql) {
        return SqlUtils.streamRows(rs -> SqlUtils.streamFields(rs).map(Map.Entry::getValue).collect(Collectors.joining("|")),
                SqlUtils.query(connection, sql)).toList();
    }

    private void write(String file, String content) throws Exception {
        try (Writer writer = files.put(Path.of(file))) {
            writer.write(content);
        }
    }

    @Test
    void filesIndexHoldsEachJsonFileAndIsRebuiltAfterDrop() throws Exception {
        FilesIndex index = FilesIndex.of(files, dir.resolve("store"), FilesIndex.JSON_MAPPERS);
        String query = "SELECT path, data FROM files ORDER BY path";
        // notes.txt gives no row because only JSON files are mapped. one.json shows 11, its value
        // from the second commit.
        assertEquals(List.of("a/b/two.json|{\"v\":2}", "a/one.json|{\"v\":11}", "c/three.json|{\"v\":3}"),
                rows(index.getConnection(), query));

        // After drop, the next getConnection rebuilds from the current files and picks up the
        // unflushed 12.
        index.drop();
        write("a/one.json", "{\"v\":12}");
        assertEquals(List.of("a/b/two.json|{\"v\":2}", "a/one.json|{\"v\":12}", "c/three.json|{\"v\":3}"),
                rows(index.getConnection(), query));
        index.close();
    }

    @Test
    void superAggregationUpdatesFromTheLoggedVersion() throws Exception {
        Path store = dir.resolve("store");
        String origin = repos.remote.toString();
        SuperAggregation aggregation = new SuperAggregation(store, List.of(new FilesIndexMerger(files, "jsons", FilesIndexMerger.JSON_MAPPERS)));
        String query = "SELECT path, data, origin FROM jsons ORDER BY path";
        // Every row carries the remote's location as its origin.
        assertEquals(List.of("a/b/two.json|{\"v\":2}|" + origin, "a/one.json|{\"v\":11}|" + origin, "c/three.json|{\"v\":3}|" + origin),
                rows(aggregation.getConnection(), query));
        // The log records third, the head that was indexed.
        assertEquals(List.of(third), rows(aggregation.getConnection(), "SELECT version FROM source_log"));
        aggregation.close();

        write("a/one.json", "{\"v\":13}");
        write("d/four.json", "{\"v\":4}");
        // flush commits and pushes the new one.json and four.json, so they belong to a new head.
        files.flush();
        // left uncommitted: a full reindex would read it, an update from the logged version does not
        write("a/b/two.json", "{\"v\":22}");

        // Reopening the same store updates from the logged third to the new head. two.json stays
        // at 2, because the 22 written to it was never committed.
        aggregation = new SuperAggregation(store, List.of(new FilesIndexMerger(files, "jsons", FilesIndexMerger.JSON_MAPPERS)));
        assertEquals(List.of("a/b/two.json|{\"v\":2}", "a/one.json|{\"v\":13}", "c/three.json|{\"v\":3}", "d/four.json|{\"v\":4}"),
                rows(aggregation.getConnection(), "SELECT path, data FROM jsons ORDER BY path"));
        // The log now holds the newest commit, the first one listed.
        assertEquals(List.of(files.getSource().listCommits().findFirst().get().getHash()),
                rows(aggregation.getConnection(), "SELECT version FROM source_log"));
        aggregation.close();
    }

    @Test
    void rangeIndexMergerHoldsEachFileAtEachChosenCommit() {
        Instant from = Instant.ofEpochSecond(T);
        Instant to = Instant.ofEpochSecond(T + 1000);
        // The merger is supplied fresh, so each chosen commit is indexed by its own
        // FilesIndexMerger.
        SuperAggregation aggregation = new SuperAggregation(dir.resolve("store"), List.of(new RangeIndexMerger(
                () -> new FilesIndexMerger(files, "jsons", FilesIndexMerger.JSON_MAPPERS), from, to, files)));

        String origin = repos.remote.toString();
        assertEquals(List.of(
                        first + "|a/b/two.json|{\"v\":2}", first + "|a/one.json|{\"v\":1}",
                        second + "|a/b/two.json|{\"v\":2}", second + "|a/one.json|{\"v\":11}",
                        third + "|a/b/two.json|{\"v\":2}", third + "|a/one.json|{\"v\":11}", third + "|c/three.json|{\"v\":3}"),
                rows(aggregation.getConnection(), "SELECT ts_hash, path, data FROM jsons ORDER BY ts_point, path"));
        // There is one distinct point per chosen commit, each with the remote as its origin.
        assertEquals(List.of("2023-11-14T22:13:20+00:00|" + origin, "2023-11-14T22:15:00+00:00|" + origin, "2023-11-14T22:30:00+00:00|" + origin),
                rows(aggregation.getConnection(), "SELECT DISTINCT ts_point, ts_origin FROM jsons ORDER BY ts_point"));
        aggregation.close();
    }

    @Test
    void getPointsTakesTheNearestCommitOfEachPointOnce() {
        // From T to T + 1000, each commit is chosen once, oldest first.
        assertEquals(List.of(first, second, third), GitUtils.getPoints(files, Instant.ofEpochSecond(T), Instant.ofEpochSecond(T + 1000))
                .map(Commit::getHash).toList());
        // from T + 500 every 50 seconds: second is nearest, then a tie goes to the later third
        assertEquals(List.of(second, third), GitUtils.getPoints(files, Instant.ofEpochSecond(T + 500), Instant.ofEpochSecond(T + 1000))
                .map(Commit::getHash).toList());
    }

    @Test
    void timeSeriesQueryCountsAtEachChosenCommit() {
        // The SQL runs against a FilesIndex at each chosen commit, and its rows land in result
        // with added ts_ columns. Counts are 2, 2 and 3 because notes.txt is never indexed.
        TimeSeriesQuery query = new TimeSeriesQuery("SELECT count(*) AS n FROM files", files,
                Instant.ofEpochSecond(T), Instant.ofEpochSecond(T + 1000), FilesIndex.of(FilesIndex.JSON_MAPPERS));
        String origin = repos.remote.toString();
        assertEquals(List.of(
                        "2023-11-14T22:13:20Z|" + first + "|" + origin + "|2",
                        "2023-11-14T22:15:00Z|" + second + "|" + origin + "|2",
                        "2023-11-14T22:30:00Z|" + third + "|" + origin + "|3"),
                rows(query.getConnection(), "SELECT ts_point, ts_hash, ts_origin, n FROM result ORDER BY ts_point"));
        query.drop();

        // a second query over the same data set, whose only chosen commit is the first
        query = new TimeSeriesQuery("SELECT count(*) AS n FROM files", files,
                Instant.ofEpochSecond(T), Instant.ofEpochSecond(T), FilesIndex.of(FilesIndex.JSON_MAPPERS));
        // With from and to both at T, only the first commit is chosen, and it counts 2 files.
        assertEquals(List.of(first + "|2"), rows(query.getConnection(), "SELECT ts_hash, n FROM result"));
        query.close();
    }
}

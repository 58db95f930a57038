/*
 * Keeps a files table of file paths and their JSON text, filled by scanning a FileSystem.
 * createSchema creates the table before handing on to the parent class. reindex walks every path,
 * skips directories, picks the first mapper whose predicate accepts the file name, and merges that
 * mapper's text output keyed by path. Files that no mapper matches are not stored.
 */
package io.github.callazo.gitSql.sql;

import io.github.callazo.gitSql.FileSystem;
import io.github.callazo.gitSql.FileSystemUtils;

import java.io.Reader;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesIndex extends PersistedIndex {

    private static final Logger log = LoggerFactory.getLogger(FilesIndex.class);
    private final FileSystem fileSystem;

    /**
     * Maps a predicate on the file name to a converter from (file name, content reader) to the
     * JSON text stored in data.
     */
    private final Map<Function<String, Boolean>, BiFunction<String, Reader, String>> mappers;

    public FilesIndex(FileSystem fileSystem, Path storeDir, Map<Function<String, Boolean>, BiFunction<String, Reader, String>> mappers) {
        super(storeDir);
        this.fileSystem = fileSystem;
        this.mappers = mappers;
    }

    public static FilesIndex of(FileSystem fileSystem, Path storeDir, Map<Function<String, Boolean>, BiFunction<String, Reader, String>> mappers) {
        return new FilesIndex(fileSystem, storeDir, mappers);
    }

    /**
     * Curried factory that fixes the mappers and leaves the file system and store directory to the
     * caller.
     */
    public static BiFunction<FileSystem, Path, FilesIndex> of(Map<Function<String, Boolean>, BiFunction<String, Reader, String>> mappers) {
        return (a, b) -> new FilesIndex(a, b, mappers);
    }

    /**
     * Accepts names ending in .json and stores the file's lines joined with the platform line
     * separator.
     */
    public static final Map<Function<String, Boolean>, BiFunction<String, Reader, String>> JSON_MAPPERS = Map.of(
            f -> f.endsWith(".json"),
            (f, r) -> FileSystemUtils.readLines(r).collect(Collectors.joining(System.lineSeparator()))
    );

    @Override
    protected void createSchema() throws SQLException {
        try (Statement dml = getConnection().createStatement()) {
            String sql = "CREATE TABLE IF NOT EXISTS files\n" +
                    "(\n" +
                    "    ID      INT          auto_increment,\n" +
                    "    path    VARCHAR(256) NOT NULL,\n" +
                    "    data    JSON         NOT NULL,\n" +
                    "    UNIQUE NULLS ALL DISTINCT (path)\n" +
                    ");";
            log.debug(CommitsIndex.renderSqlLog(sql));
            dml.execute(sql);
        }

        // The parent's schema step is called only after the files table statement has run.
        super.createSchema();
    }

    @Override
    protected void reindex() {
        try {
            fileSystem.find(p -> {
                if (!fileSystem.isDir(p)) {
                    String fileName = p.getFileName().toString();
                    mappers
                            .entrySet().stream()
                            .filter(cKey -> cKey.getKey().apply(fileName))
                            .findFirst()
                            .ifPresent(cF -> {
                                SqlUtils.merge(getConnection(), "files", "path", "data FORMAT JSON",
                                        p.toString(), cF.getValue().apply(fileName, fileSystem.get(p))
                                );
                            });
                }
                return true;
            });
        } catch (Exception e) {
            // Any failure during the walk, checked or not, is rethrown unchecked with its cause
            // kept.
            throw new RuntimeException(e);
        }
    }

}

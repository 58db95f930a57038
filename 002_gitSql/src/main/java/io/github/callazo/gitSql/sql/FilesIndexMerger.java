/*
 * Exposes the files of a versioned file tree as table rows with path, data and origin columns,
 * either for every file or only for files that a change list marks as updated since a given
 * version. rows() chooses between a full walk and the change list according to the version stored
 * by updates(). addRow() turns each file into a row using the first mapper whose name predicate
 * accepts the file name. The ofCode wrappers give mapper functions equality by a code string,
 * which lets equals() and hashCode() compare two mergers by their mapper maps.
 */
package io.github.callazo.gitSql.sql;

import io.github.callazo.gitSql.FileSystemUtils;
import io.github.callazo.gitSql.git.Change;
import io.github.callazo.gitSql.git.VersionedFiles;

import java.io.Reader;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table source based on file structure.
 * schema is fixed: (origin, path, data)
 */
public class FilesIndexMerger implements TableSource {

    private static final Logger log = LoggerFactory.getLogger(FilesIndexMerger.class);

    private final VersionedFiles fileSystem;
    private final String alias;

    /**
     * Maps a file-name predicate to a converter that receives the file name and a reader of its
     * content and returns the text stored in the data column; files that no predicate accepts
     * produce no row.
     */
    private final Map<Function<String, Boolean>,
            BiFunction<String, Reader, String>> mappers;

    /**
     * Version passed to updates(); null means rows() walks the whole tree. It is never reset, so
     * every later rows() call also returns only changes.
     */
    private String updates = null;

    public interface FunctionCode<A, B> extends Function<A, B> {
        String getCode();
    }

    public interface BiFunctionCode<A, B, C> extends BiFunction<A, B, C> {
        String getCode();
    }

    /**
     * Lambdas compare by identity, so two mergers built from separate but identical lambdas would
     * differ; this wrapper compares only the code string, so any two wrappers with the same code
     * are equal whatever they compute.
     */
    public static <A, B> Function<A, B> ofCode(String code, Function<A, B> fu) {
        return new FunctionCode<>() {
            @Override
            public String getCode() {
                return code;
            }

            @Override
            public B apply(A f) {
                return fu.apply(f);
            }

            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof FilesIndexMerger.FunctionCode)) {
                    return false;
                }
                return Objects.equals(((FilesIndexMerger.FunctionCode<?, ?>) obj).getCode(), getCode());
            }

            @Override
            public int hashCode() {
                return Objects.hash(getCode());
            }
        };
    }
    
    /**
     * Same as the Function variant: equality and hash depend only on code, and the check is on the
     * BiFunctionCode type, so it is not equal to a FunctionCode with the same code.
     */
    public static <A, B, C> BiFunction<A, B, C> ofCode(String code, BiFunction<A, B, C> fu) {
        return new BiFunctionCode<A, B, C>() {
            @Override
            public C apply(A a, B b) {
                return fu.apply(a, b);
            }

            @Override
            public String getCode() {
                return code;
            }

            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof FilesIndexMerger.BiFunctionCode)) {
                    return false;
                }
                return Objects.equals(((FilesIndexMerger.BiFunctionCode<?, ?, ?>) obj).getCode(), getCode());
            }

            @Override
            public int hashCode() {
                return Objects.hash(getCode());
            }
        };
    }


    // store json files to json column
    private static final String JSON = ".json";
    /**
     * Keeps files whose name ends in .json and stores their lines joined with the platform line
     * separator, e.g. a two-line file becomes the first line, the separator, then the second line.
     */
    public static final Map<Function<String, Boolean>,
            BiFunction<String, Reader, String>> JSON_MAPPERS
            = Map.of(ofCode(JSON, f -> f.endsWith(JSON)),
            ofCode(JSON, (f,r) -> 
            FileSystemUtils
                    .readLines(r)
                    .collect(Collectors.joining(System.lineSeparator()))));

    public FilesIndexMerger(VersionedFiles fileSystem, String alias,
            Map<Function<String, Boolean>,
                    BiFunction<String, Reader, String>> mappers) {
        this.fileSystem = fileSystem;
        this.alias = alias;
        this.mappers = mappers;

    }

    @Override
    public TableSource updates(String fromVersion) {
        this.updates = fromVersion;
        return this;
    }

    @Override
    public String version() {
        return getHash();
    }

    private String getHash() {
        // Uses the first commit the source's listCommits stream yields; Optional.get throws
        // NoSuchElementException when the source has no commits.
        return fileSystem.getSource().listCommits().findFirst().get().getHash();
    }

    @Override
    public SqlUtils.SchemaBuilder createSchema() throws SQLException {
        // Merge key and unique index are both (origin, path), so the same path from two origins
        // gives two rows. The index text ends with a closing parenthesis, which RangeIndexMerger
        // needs when it appends its point column inside it.
        return new SqlUtils.SchemaBuilder(alias)
                .withColumn("path")
                .withColumn("data", "data JSON NOT NULL")
                .withColumn("origin")
                .withMerge("origin", "path")
                .withIndex("UNIQUE NULLS ALL DISTINCT (origin, path)")
                ;
    }

    @Override
    public Stream<Map<String, String>> rows() {
        List<Map<String, String>> rows = new LinkedList<>();
        if (updates == null) {
            // The visitor returns true for every path, directories included; only non-directories
            // become rows.
            fileSystem.find(p -> {
                if (!fileSystem.isDir(p)) {
                    addRow(p, rows);
                }
                return true;
            });

        } else {
            // Only changes for which isUpdate holds become rows, and each is read from the tree at
            // the path the change names.
            fileSystem.getSource().getChanges(updates).filter(Change::isUpdate).forEach(change -> addRow(Path.of(change.getFile()), rows));
        }

        return rows.stream();
    }

    private void addRow(Path p, List<Map<String, String>> rows) {
        String fileName = p.getFileName().toString();
        // The map's iteration order decides which converter wins when several predicates accept a
        // name. The data key carries FORMAT JSON to match the JSON column of createSchema, and
        // origin falls back to the root path when the source has no origin.
        mappers.entrySet().stream().filter(cKey -> cKey.getKey().apply(fileName))
                .findFirst()
                .ifPresent(cF -> rows.add(Map.of("path", p.toString(),
                        "data FORMAT JSON", cF.getValue().apply(fileName, fileSystem.get(p)),
                        "origin", fileSystem.getSource().getOrigin().orElse(fileSystem.getRoot().toString())
                )));

    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FilesIndexMerger that = (FilesIndexMerger) o;
        // Compares the sources of the two file trees rather than the trees themselves, plus alias
        // and the mapper maps, whose entries compare by code when built with ofCode.
        return Objects.equals(fileSystem.getSource(), that.fileSystem.getSource())
                && Objects.equals(alias, that.alias) && Objects.equals(mappers, that.mappers)
                ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileSystem.getSource(), alias, mappers, getClass().getName());
    }
}

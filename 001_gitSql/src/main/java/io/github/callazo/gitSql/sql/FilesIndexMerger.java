/*
 * Supplies rows for a table of file paths, their JSON text and the repository origin, read from a
 * versioned file tree. Without a start version, rows scans every non-directory file. After
 * updates(fromVersion), it reads only the files that the version control reports as updated since
 * then. Each file goes through the first mapper whose name predicate matches. Mapper functions
 * wrapped by ofCode compare by their code string, so two instances built with equal mapper tables
 * compare equal and hash alike.
 */
package io.github.callazo.gitSql.sql;

import io.github.callazo.gitSql.FileSystemUtils;
import io.github.callazo.gitSql.git.VersionControl;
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

public class FilesIndexMerger implements TableSource {

    private final static Logger log = LoggerFactory.getLogger(FilesIndexMerger.class);
    private final VersionedFiles fileSystem;
    private final String alias;
    private final Map<Function<String, Boolean>, BiFunction<String, Reader, String>> mappers;

    /**
     * Null means a full scan; otherwise it holds the version that rows diffs from.
     */
    private String updates = null;

    private final static String JSON = ".json";

    /**
     * A function tagged with a code string that serves as its identity.
     */
    public interface FunctionCode<A, B> extends Function<A, B> {
        String getCode();
    }

    public interface BiFunctionCode<A, B, C> extends BiFunction<A, B, C> {
        String getCode();
    }

    /**
     * Equality and hash use only the code, so two wrappers with the same code are equal even
     * around different functions; the two-argument form below works the same way.
     */
    public static <A, B> Function<A, B> ofCode(String code, Function<A, B> fu) {
        return new FunctionCode<A, B>() {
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
                if (!(obj instanceof FunctionCode)) return false;

                return Objects.equals(((FunctionCode) obj).getCode(), this.getCode());
            }

            @Override
            public int hashCode() {
                return Objects.hash(this.getCode());
            }
        };
    }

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
                if (!(obj instanceof BiFunctionCode)) return false;

                return Objects.equals(((BiFunctionCode) obj).getCode(), this.getCode());
            }

            @Override
            public int hashCode() {
                return Objects.hash(this.getCode());
            }
        };
    }

    /**
     * Because both functions carry codes, two maps built from this definition compare equal, which
     * maps of plain lambdas would not.
     */
    public static final Map<Function<String, Boolean>, BiFunction<String, Reader, String>> JSON_MAPPERS = Map.of(
            ofCode(JSON,
                    f -> f.endsWith(JSON)
            ),
            ofCode(JSON,
                    (f, r) -> FileSystemUtils.readLines(r).collect(Collectors.joining(System.lineSeparator()))
            )
    );

    public FilesIndexMerger(VersionedFiles fileSystem, String alias, Map<Function<String, Boolean>, BiFunction<String, Reader, String>> mappers) {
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
        // Takes the hash of the first commit the source's commits stream yields; get throws if
        // there are none.
        return fileSystem.getSource().commits().findFirst().get().getHash();
    }

    @Override
    public SqlUtils.SchemaBuilder createSchema() throws SQLException {
        // origin and path together form the unique key, so the same path from different origins
        // gets separate rows.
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
        // Rows are gathered into a list before streaming, so all file reads happen during this
        // call.
        List<Map<String, String>> rows = new LinkedList<>();
        if(updates==null) {
            fileSystem.find(p -> {
                if (!fileSystem.isDir(p)) {
                    addRow(p, rows);
                }
                return true;
            });
        }
        else {
            fileSystem.getSource()
                    .changes(updates)
                    .filter(VersionControl.Change::isUpdate)
                    .forEach(change -> addRow(Path.of(change.getFile()), rows));
        }
        return rows.stream();
    }

    private void addRow(Path p, List<Map<String, String>> rows) {
        String fileName = p.getFileName().toString();
        mappers.entrySet().stream()
                .filter(cKey -> cKey.getKey().apply(fileName))
                .findFirst()
                .ifPresent(cF -> {
                    rows
                            .add(Map.of(
                                    "path", p.toString(),
                                    "data FORMAT JSON", cF.getValue().apply(fileName, fileSystem.get(p)),
                                    "origin", fileSystem.getSource().origin().orElse(fileSystem.getRoot().toString())
                            ));
                });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FilesIndexMerger that = (FilesIndexMerger) o;
        // Compares the sources rather than the file-system wrappers, so two instances over the
        // same source can be equal.
        return Objects.equals(fileSystem.getSource(), that.fileSystem.getSource()) &&
                Objects.equals(alias, that.alias) &&
                Objects.equals(mappers, that.mappers);
    }

    @Override
    public int hashCode() {
        // Mixes in the class name, so equal field values in another TableSource type are less
        // likely to collide.
        return Objects.hash(fileSystem.getSource(), alias, mappers, getClass().getName());
    }
}

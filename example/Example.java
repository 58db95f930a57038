import io.github.callazo.gitSql.FileSystemUtils;
import io.github.callazo.gitSql.git.GitAuth;
import io.github.callazo.gitSql.git.RemoteOrigin;
import io.github.callazo.gitSql.git.VersionedFiles;
import io.github.callazo.gitSql.pretty.MyTableComposition;
import io.github.callazo.gitSql.pretty.TablePrinter;
import io.github.callazo.gitSql.sql.FilesIndex;
import io.github.zebin.javabash.process.BashSession;
import io.github.zebin.javabash.sandbox.TerminalFileManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;

/**
 * Clones a git repository (an absolute path or a URL), indexes its JSON files into H2 and prints
 * them as a table; the clone and the index are gone afterwards.
 */
public class Example {

    /**
     * args[0] is required; running without it throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        // The store lives outside the clone and is deleted in finally even when indexing fails.
        Path store = Files.createTempDirectory("gitSql-example");
        // Resources close in reverse order: index, then files, then bash. True makes the files
        // read-only, so nothing is committed back to the source.
        try (BashSession bash = new BashSession();
             VersionedFiles files = new VersionedFiles(true,
                     new RemoteOrigin(args[0], new TerminalFileManager(bash), new GitAuth() {
                     }), bash);
             FilesIndex index = FilesIndex.of(files, store, FilesIndex.JSON_MAPPERS)) {
            new TablePrinter(MyTableComposition.prettyPrint(40, List.of(new AbstractMap.SimpleEntry<>("path", 24))),
                    "SELECT path, data FROM files ORDER BY path", Map.of())
                    .lines(index.getConnection())
                    .forEach(System.out::println);
        } finally {
            FileSystemUtils.deleteRecursively(store);
        }
    }
}

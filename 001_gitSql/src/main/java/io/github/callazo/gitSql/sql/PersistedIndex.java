package io.github.callazo.gitSql.sql;

import io.github.callazo.gitSql.FileSystemUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * An index kept in an H2 database in its own store folder, built on first use.
 */
public abstract class PersistedIndex implements JdbcView {

    /**
     * H2 keeps this store as index.mv.db inside storeDir, the file storeExists looks for.
     */
    private static final String STORE_NAME = "index";

    private final Path storeDir;
    private Connection connection;

    protected PersistedIndex(Path storeDir) {
        this.storeDir = storeDir;
    }

    /**
     * The connection is held before init runs, since the hooks call getConnection themselves.
     */
    @Override
    public Connection getConnection() {
        if (connection == null) {
            try {
                // An absolute path, so the store does not depend on the process's working folder.
                connection = DriverManager.getConnection("jdbc:h2:" + storeDir.toAbsolutePath().resolve(STORE_NAME));
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            // If init throws, the connection stays set, so later calls return it without running
            // init again.
            init();
        }
        return connection;
    }

    protected void init() {
        try {
            // The schema comes before reindex so the rows have tables to go into.
            createSchema();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        reindex();
    }

    protected void createSchema() throws SQLException {
    }

    protected void reindex() {
    }

    /**
     * Closes and deletes the store, so the next getConnection builds it anew.
     */
    @Override
    public PersistedIndex drop() {
        // Closed first, so the store files are not open while they are deleted.
        close();
        if (Files.exists(storeDir)) {
            FileSystemUtils.deleteRecursively(storeDir);
        }
        return this;
    }

    public boolean storeExists() {
        return Files.exists(storeDir.resolve(STORE_NAME + ".mv.db"));
    }

    @Override
    public void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            // Cleared so the next getConnection opens the store again and reruns init.
            connection = null;
        }
    }
}

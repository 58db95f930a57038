package io.github.callazo.gitSql.sql;

import java.sql.SQLException;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Rows of one table; a source with versions can be asked for what changed since one of them.
 */
public interface TableSource {

    /**
     * A source with no versions stays as it is.
     */
    default TableSource updates(String fromVersion) {
        return this;
    }

    /**
     * A source without versions always reports "0".
     */
    default String version() {
        return "0";
    }

    /**
     * Gives the schema of the table that rows() fills.
     */
    SqlUtils.SchemaBuilder createSchema() throws SQLException;

    Stream<Map<String, String>> rows();
}

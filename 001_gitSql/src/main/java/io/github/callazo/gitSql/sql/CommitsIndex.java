package io.github.callazo.gitSql.sql;

public class CommitsIndex {

    /**
     * The SQL on its own lines, as the debug log shows it.
     */
    public static String renderSqlLog(String sql) {
        // The leading line break puts the SQL below the log prefix rather than after it.
        return System.lineSeparator() + sql;
    }
}

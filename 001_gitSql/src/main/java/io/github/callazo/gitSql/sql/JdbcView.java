/*
 * A closeable handle that exposes a JDBC connection and a drop operation.
 */
package io.github.callazo.gitSql.sql;

import java.sql.Connection;

public interface JdbcView extends AutoCloseable{

    Connection getConnection();
    JdbcView drop();
}

/*
 * Static JDBC helpers. They read ResultSet rows and columns into eagerly filled streams and build
 * MERGE statements that insert a row or update the one matched on key columns. They also run
 * parameterized queries and updates, binding every parameter as a string, and render CREATE TABLE
 * IF NOT EXISTS text. A column name may carry a " FORMAT JSON" suffix: the merge methods turn it
 * into a "? FORMAT JSON" placeholder and strip it from names and values through escapeFormat. Each
 * SQLException is rethrown wrapped in a RuntimeException, and statement text is logged at debug
 * level through CommitsIndex.renderSqlLog.
 */
package io.github.callazo.gitSql.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlUtils {

    private static final Logger log = LoggerFactory.getLogger(SqlUtils.class);

    /**
     * Calls conv once per row while the cursor sits on that row, and buffers every result before
     * returning. The returned stream therefore no longer reads the ResultSet, which is left
     * exhausted but open. An empty result gives an empty stream.
     */
    public static <T> Stream<T> streamRows(Function<ResultSet, T> conv, ResultSet resultSet) {
        try {
            List<T> result = new LinkedList<>();
            while (resultSet.next()) {
                result.add(conv.apply(resultSet));
            }
            return result.stream();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Reads only the row the cursor is currently on, so the cursor must already be positioned.
     * Each column name from the metadata is paired with its getString value, in order from 1 to
     * getColumnCount.
     */
    public static Stream<Map.Entry<String, String>> streamFields(ResultSet rs) {
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();

            List<Map.Entry<String, String>> all = new LinkedList<>();

            for (int i = 1; i <= columnCount; i++) {
                String name = rsmd.getColumnName(i);
                all.add(new AbstractMap.SimpleEntry<>(name, rs.getString(name)));
            }

            return all.stream();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Merges one row into the table.
     *
     * @param values column names followed by their values in the same order; the first column is the conflict key
     */
    public static int merge(Connection con, String tableAlias, String... values) {
        // Names fill the first half of values and their values the second, so an odd count drops
        // the last element. For example, ["id","doc FORMAT JSON","7","{}"] gives length 2, names
        // id and doc, and values "7" and "{}".
        final int length = values.length / 2;

        StringJoiner joiner = new StringJoiner(",");
        // Starts at 1 so the conflict key values[0] never appears in SET; the example yields " doc
        // = incoming.doc".
        for (int i = 1; i < length; i++) {
            String s = String.format(" %s = incoming.%s", escapeFormat(values[i]), escapeFormat(values[i]));
            joiner.add(s);
        }

        final List<String> placeholders = new LinkedList<>();
        for (int i = 0; i < length; i++) {
            // A name marked " FORMAT JSON" gets a "? FORMAT JSON" placeholder; the example gives
            // "?,? FORMAT JSON".
            placeholders.add(values[i].contains("FORMAT JSON") ? "? FORMAT JSON" : "?");
        }

        // $table is replaced first, so "$table.$conflictField" already holds the alias when
        // $conflictField is filled. "$Inc.fields" is not hit by the "$fields" replacement, because
        // there the dollar sign is not directly before "fields".
        final String sql = """
                MERGE    into $table
                USING    values ($values) as incoming($fields)
                ON       $table.$conflictField = incoming.$conflictField
                WHEN not matched then
                INSERT
                    ($fields)
                    values
                    ($Inc.fields)
                WHEN     matched then
                UPDATE
                SET
                    $sets;
                """.replace("$table", tableAlias)
                .replace("$values", String.join(",", placeholders))
                .replace("$fields", Arrays.stream(values).sequential().map(SqlUtils::escapeFormat).limit(length).collect(Collectors.joining(",")))
                .replace("$Inc.fields", Arrays.stream(values).sequential().map(SqlUtils::escapeFormat).limit(length).map(cF -> "incoming." + cF).collect(Collectors.joining(",")))
                .replace("$conflictField", escapeFormat(values[0]))
                .replace("$sets", joiner.toString());

        // Binds the second half of values to parameters 1..length, also stripped of the JSON
        // marker. The "index = value" lines are appended to a copy of the SQL only for the debug
        // log.
        try (PreparedStatement statement = con.prepareStatement(sql)) {
            StringBuilder s = new StringBuilder(sql);
            for (int i = 0; i < length; i++) {
                int parameterIndex = i + 1;
                String value = escapeFormat(values[i + length]);
                statement.setString(parameterIndex, value);
                s.append(parameterIndex).append(" = ").append(value).append(System.lineSeparator());
            }
            log.debug(CommitsIndex.renderSqlLog(s.toString()));


            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keys are column names and map values are their values; every column in mergeColumns joins
     * the ON clause with AND. Fields, placeholders and parameters all follow one snapshot of the
     * key order, so they stay aligned whatever order the map yields.
     */
    public static int merge(Connection con, String tableAlias, List<String> mergeColumns, Map<String, String> values) {
        final int length = values.size();

        StringJoiner joiner = new StringJoiner(",");
        final List<String> collect = values.keySet().stream().toList();
        for (int i = 0; i < length; i++) {
            // A column is kept out of SET when mergeColumns lists it either with or without its "
            // FORMAT JSON" suffix, so key columns are only matched and never updated.
            if (!(mergeColumns.contains(escapeFormat(collect.get(i))) || mergeColumns.contains(collect.get(i)))) {
                String s = String.format(" %s = incoming.%s", escapeFormat(collect.get(i)), escapeFormat(collect.get(i)));
                joiner.add(s);
            }
        }

        final List<String> placeholders = new LinkedList<>();
        for (int i = 0; i < length; i++) {
            placeholders.add(collect.get(i).contains("FORMAT JSON") ? "? FORMAT JSON" : "?");
        }

        // This template has no $conflictField, so that replacement changes nothing. Merge columns
        // go into ON as given: for table t and ["a","b"] the result is "t.a = incoming.a AND t.b =
        // incoming.b".
        final String sql = """
                MERGE    into $table
                USING    values ($values) as incoming($fields)
                ON       $conflicts
                WHEN not matched then
                INSERT
                    ($fields)
                    values
                    ($Inc.fields)
                WHEN     matched then
                UPDATE
                SET
                    $sets;
                """.replace("$table", tableAlias)
                .replace("$values", String.join(",", placeholders))
                .replace("$fields", collect.stream().map(SqlUtils::escapeFormat).collect(Collectors.joining(",")))
                .replace("$Inc.fields", collect.stream().map(SqlUtils::escapeFormat).map(cF -> "incoming." + cF).collect(Collectors.joining(",")))
                .replace("$conflictField", escapeFormat(mergeColumns.get(0)))
                .replace("$conflicts", mergeColumns.stream().map(col -> "$table.$conflictField = incoming.$conflictField".replace("$table", tableAlias).replace("$conflictField", col)).collect(Collectors.joining(" AND ")))
                .replace("$sets", joiner.toString());

        try (PreparedStatement statement = con.prepareStatement(sql)) {
            StringBuilder s = new StringBuilder(sql);
            for (int i = 0; i < length; i++) {
                int parameterIndex = i + 1;
                String value = escapeFormat(values.get(collect.get(i)));
                statement.setString(parameterIndex, value);
                s.append(parameterIndex).append(" = ").append(value).append(System.lineSeparator());
            }
            log.debug(CommitsIndex.renderSqlLog(s.toString()));


            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes every " FORMAT JSON" together with its leading space. A null text throws
     * NullPointerException, so names and values given to merge must be non-null.
     */
    private static String escapeFormat(String text) {
        return text.replace(" FORMAT JSON", "");
    }

    /**
     * On success the statement stays open, because closing it would also close the returned
     * ResultSet; the caller owns both. On failure the statement is closed, and any error from
     * closing is attached as suppressed.
     */
    public static ResultSet query(Connection con, String sql, String... values) {
        PreparedStatement statement = null;
        try {
            statement = con.prepareStatement(sql);
            log.debug(CommitsIndex.renderSqlLog(sql));
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            return statement.executeQuery();
        } catch (SQLException e) {
            try {
                if (statement != null) statement.close();
            } catch (SQLException closeError) {
                e.addSuppressed(closeError);
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Binds parameters as query does, but try-with-resources closes the statement and the update
     * count is returned.
     */
    public static int queryUpdate(Connection con, String sql, String... values) {

        try (PreparedStatement statement = con.prepareStatement(sql)) {
            log.debug(CommitsIndex.renderSqlLog(sql));
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Builder
    @Data
    public static class FieldSource {
        private final String alias;
    }

    /**
     * Chained with* calls each return this and collect an alias, column definitions, index clauses
     * and merge-key names; toDML then renders the CREATE TABLE text.
     */
    public static class SchemaBuilder {
        private final String alias;
        /**
         * An empty Optional means the default VARCHAR(512) type, while a present value is the
         * whole column definition, name included. Because this is a HashMap, adding a name again
         * overwrites it, and DDL column order is not insertion order.
         */
        private final Map<String, Optional<String>> columns;

        private final List<String> indexes;

        /**
         * toDML ignores this list; it is read through getMergeColumns by code that merges rows
         * into the table.
         */
        private final List<String> mergeColumns;

        public SchemaBuilder(String alias) {
            this.alias = alias;
            indexes = new ArrayList<>();
            columns = new HashMap<>();
            mergeColumns = new LinkedList<>();
        }

        public SchemaBuilder withColumn(String alias) {
            columns.put(alias, Optional.empty());
            return this;
        }

        public SchemaBuilder withColumn(String alias, String overr) {
            columns.put(alias, Optional.of(overr));
            return this;
        }

        public SchemaBuilder withIndex(String index) {
            indexes.add(index);
            return this;
        }

        public SchemaBuilder withMerge(String... alias) {
            mergeColumns.addAll(List.of(alias));
            return this;
        }

        public String toDML() {
            // An ID INT auto_increment column comes first, and index strings follow the columns as
            // table-level clauses. For example, alias t, column a and index "UNIQUE (a)" give
            // "CREATE TABLE IF NOT EXISTS t\n(\nID INT auto_increment,\na VARCHAR(512),\nUNIQUE
            // (a));".
            StringBuilder sql1 = new StringBuilder(String.format("CREATE TABLE IF NOT EXISTS %s\n(\nID INT auto_increment", alias));
            columns.forEach((k, v) -> {
                sql1.append(",\n");
                if(v.isPresent()) {
                    sql1.append(v.get());
                } else {
                    sql1.append(k).append(" VARCHAR(512)");
                }
            });

            indexes.forEach(cIndex -> sql1.append(",\n").append(cIndex));

            sql1.append(");");
            return sql1.toString();
        }

        public String getAlias() {
            return alias;
        }

        public Map<String, Optional<String>> getColumns() {
            return columns;
        }

        public List<String> getIndexes() {
            return indexes;
        }

        public List<String> getMergeColumns() {
            return mergeColumns;
        }
    }

    /**
     * Adds a ts_ID auto-increment column, then each alias as VARCHAR(256) in list order. With an
     * empty list the text ends with a comma just before the closing parenthesis.
     */
    public static StringBuilder renderSchema(String tableName, List<String> aliases) {
        StringBuilder sql1 = new StringBuilder(String.format("CREATE TABLE IF NOT EXISTS %s\n(\nts_ID INT auto_increment,\n", tableName));
        for (int i = 0; i < aliases.size(); i++) {
            sql1.append(aliases.get(i)).append(" VARCHAR(256) ");
            if (i + 1 < aliases.size()) {
                sql1.append(", \n");
            } else {
                sql1.append(" \n");
            }
        }
        sql1.append(");");
        return sql1;
    }

}

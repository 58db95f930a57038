/*
 * Runs one SQL query and turns its rows into text lines through a TableComposition. Each result
 * row becomes a TableStreamRow carrying its column values plus a snapshot of the running aggregate
 * totals. The composition's row consumer, and then its after-rows step, append to one shared list,
 * which lines returns as a stream. Headers, totals, the last row and the header-printed flag live
 * on the printer, so they carry over between lines calls.
 */
package io.github.callazo.gitSql.pretty;

import io.github.callazo.gitSql.sql.SqlUtils;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 *
 * Возвращает целиком таблицу. Как по столбцам, так и по строкам может производить саммарный расчет.
 *
 *               | id | nm   | vl   |
 *               -----------------
 *        VS:    | 1  | two  | 2    |
 *               | 3  | five | 5    |
 *               -----------------
 *           sm  | 4  | seven| 7    |
 *
 * id, nm, vl - это cubes
 * sm - это aggregate
 */

public class TablePrinter {

    private final TableComposition composition;
    private final String query;
    /**
     * Maps an aggregate name to a step function that takes the previous total and the current row
     * and returns the new total.
     */
    private final Map<String, BiFunction<Integer, Map<String, Optional<String>>, Integer>> aggregates;
    /**
     * Running totals keyed by aggregate name; each starts at 0 the first time its aggregate runs.
     */
    private final Map<String, AtomicInteger> totals = new HashMap<>();
    private TableStreamRow last;

    private Map<String, String> headers;
    private boolean headerPrinted = false;


    public TablePrinter(TableComposition composition, String query, Map<String, BiFunction<Integer, Map<String, Optional<String>>, Integer>> aggregates) {
        this.composition = composition;
        this.query = query;
        this.aggregates = aggregates;
    }

    /**
     * Copies row and overlays collect, so on a shared key the value from collect wins.
     */
    public static <K, V> Map<K, V> combine(Map<K, V> row, Map<K, V> collect) {
        HashMap<K, V> rowWithTotals = new HashMap<>(row);
        rowWithTotals.putAll(collect);
        return rowWithTotals;
    }


    public Stream<String> lines(Connection connection) {
        LinkedList<String> strings = new LinkedList<>();
        SqlUtils.streamRows(
                        rs -> row(SqlUtils.streamFields(rs)),
                        SqlUtils.query(connection, query)
                ).forEach(composition.getRowConsumer(strings))
        ;
        // Runs after every row has passed through the row consumer, so totals and getLast hold
        // their final values; with no rows, getLast returns null.
        composition.getAfterRows(this, strings);
        return strings.stream();
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public TableStreamRow row(Stream<Map.Entry<String, String>> row) {
        // Collectors.toMap throws IllegalStateException if two fields share a name.
        Map<String, Optional<String>> columns = row
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        v -> Optional.ofNullable(v.getValue())
                ));
        // Headers come from the first row only, with each name mapped to itself.
        if(headers==null) {
            headers = columns
                    .entrySet()
                    .stream()
                    .collect(Collectors.toMap(e->e.getKey(), e->e.getKey()));
        }
        //aggregates are accumulable
        aggregates.keySet().forEach(cVal -> {
            AtomicInteger metrica = totals.computeIfAbsent(cVal, k -> new AtomicInteger());
            BiFunction<Integer, Map<String, Optional<String>>, Integer> aggregator = aggregates.get(cVal);
            // Example: an aggregate adding column vl over rows with vl 2 and 5 stores 2, then 7.
            metrica.set(aggregator.apply(metrica.get(), columns));
        });

        // Totals are copied into a fresh map, so later rows do not change this row's snapshot.
        TableStreamRow build = TableStreamRow.builder()
                .table(this)
                .row(columns)
                .totals(totals.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, ce -> ce.getValue().get())))
                .build();
        last = build;
        return build;
    }

    public boolean isHeaderPrinted() {
        return headerPrinted;
    }

    public void setHeaderPrinted(boolean headerPrinted) {
        this.headerPrinted = headerPrinted;
    }

    public TableStreamRow getLast() {
        return last;
    }
}

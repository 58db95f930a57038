/*
 * Runs one query and turns its result into text lines. Each result row passes through row(), which
 * records headers from the first row, updates the running aggregates and stores the row as last.
 * The row then goes to the composition's row consumer, which appends to a shared list. After all
 * rows the composition may add closing lines that read last, and the buffered list is returned as
 * a stream.
 */
package io.github.callazo.gitSql.sql;

import lombok.Getter;
import lombok.Setter;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TablePrinter {

    private final TableComposition composition;
    private final String query;
    private final Map<String, BiFunction<Integer, Map<String, String>, Integer>> aggregates;
    /**
     * Running totals per aggregate, carried across rows.
     */
    private final Map<String, AtomicInteger> totals = new HashMap<>();

    @Getter
    private TableStreamRow last;
    @Getter
    private Map<String, String> headers;
    @Getter
    @Setter
    private boolean headerPrinted = false;


    public TablePrinter(TableComposition composition, String query, Map<String, BiFunction<Integer, Map<String, String>, Integer>> aggregates) {
        this.composition = composition;
        this.query = query;
        this.aggregates = aggregates;
    }

    public static Map<String, String> combine(Map<String, String> row, Map<String, String> collect) {
        // Entries of collect override same-named entries of row; neither argument is changed.
        HashMap<String, String> rowWithTotals = new HashMap<>(row);
        rowWithTotals.putAll(collect);
        return rowWithTotals;
    }

    public Stream<String> lines(Connection connection) {
        LinkedList<String> strings = new LinkedList<>();
        SqlUtils.streamRows(rs ->
                        row(SqlUtils.streamFields(rs)),
                        SqlUtils.query(connection, query))

                .forEach(composition.getRowConsumer(strings));
        // Runs after all rows are consumed, so getLast() is the final row.
        composition.getAfterRows(this, strings);
        return strings.stream();
    }


    public TableStreamRow row(Stream<Map.Entry<String, String>> row) {
        Map<String, String> collect = row.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        if (headers == null) {
            // Headers come from the first row only, with each column name mapped to itself.
            headers = collect.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getKey));
        }
        aggregates.keySet().forEach(cVal -> {
            AtomicInteger metrica = totals.computeIfAbsent(cVal, k -> new AtomicInteger());
            BiFunction<Integer, Map<String, String>, Integer> aggregator = aggregates.get(cVal);
            // Each aggregator gets its previous total (0 at first) and the row; e.g. one returning
            // prev + 1 yields 1, 2, 3 over three rows.
            metrica.set(aggregator.apply(metrica.get(), collect));
        });
        TableStreamRow build = TableStreamRow.builder()
                .table(this)
                .row(collect)
                .totals(totals.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, ce -> ce.getValue().get())))
                .build();
        last = build;
        return build;
    }
}

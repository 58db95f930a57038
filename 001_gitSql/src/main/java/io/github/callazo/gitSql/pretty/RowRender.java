/*
 * Collects one row's column-to-optional-value entries into a single delimited line of text. Each
 * entry whose lowercased name is a key of colNames becomes a cell. The cell value is rendered
 * through nullRender, then truncated and padded to that column's width when tabulation is on,
 * escaped, and wrapped in cellSurround. The finisher joins the cells with the delimiter in stream
 * encounter order.
 */
package io.github.callazo.gitSql.pretty;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RowRender implements Collector<Map.Entry<String, Optional<String>>, List<String>, String> {

    /**
     * Keyed by lowercase column name; the value is the cell width used when hasTabulation is set.
     */
    private final Map<String, Integer> colNames;
    private final String delimiter;
    private final String cellSurround;
    private final boolean hasTabulation;
    private final Function<String, String> nullRender;
    private final Function<String, String> escape;

    public RowRender(Map<String, Integer> colNames, String delimiter, String cellSurround, boolean hasTabulation, Function<String, String> nullRender, Function<String, String> escape) {
        this.colNames = colNames;
        this.delimiter = delimiter;
        this.cellSurround = cellSurround;
        this.hasTabulation = hasTabulation;
        this.nullRender = nullRender;
        this.escape = escape;
    }

    @Override
    public Supplier<List<String>> supplier() {
        return LinkedList::new;
    }

    @Override
    public BiConsumer<List<String>, Map.Entry<String, Optional<String>>> accumulator() {
        return (cells, cell) -> {
             // Entries whose names are missing from colNames are dropped, so this map also selects
             // which columns are printed.
             if(colNames.containsKey(cell.getKey().toLowerCase())) {
                  cells.add(prepareCell(cell));
             }
        };
    }

    @Override
    public BinaryOperator<List<String>> combiner() {
        return (first, second) -> {
            first.addAll(second);
            return first;
        };
    }

    @Override
    public Function<List<String>, String> finisher() {
        return cells -> {
            StringJoiner stringJoiner = new StringJoiner(delimiter);
            cells.forEach(stringJoiner::add);
            return stringJoiner.toString();
        };
    }

    private String prepareCell(Map.Entry<String, Optional<String>> cell) {
        String rValue = MyTableComposition.renderNullableValue(cell, nullRender);
        if (hasTabulation) {
            Integer maxWidth = colNames.get(cell.getKey().toLowerCase());
            // Example: width 10 with surround "|" gives a limit of 7, so a 10-char value becomes
            // its first 6 chars plus "..." and is then padded with one space to 10.
            if(rValue.length() > maxWidth - 1 - cellSurround.length() * 2) {
                rValue = rValue.substring(0, maxWidth - 4) + "...";
            }
            rValue = rValue + fill(maxWidth-rValue.length(), " ");
        }
        // Escaping runs after width fitting, so the width counts unescaped characters.
        rValue = escape.apply( rValue );
        rValue = cellSurround + rValue + cellSurround;
        return rValue;
    }

    /**
     * Repeats brick length times; a length of 0 yields an empty string.
     */
    public static String fill(int length, String brick) {
        return Stream.generate(() -> brick).limit(length).collect(Collectors.joining());
    }

    @Override
    public Set<Characteristics> characteristics() {
        return Set.of();
    }
}

/*
 * Turns a stream of table rows into text lines collected in a caller-supplied list, configured
 * through the builder, either as a CSV dump or as a fixed-width pretty print. getRowConsumer
 * formats each row and, before the first row of a table, emits a heading line, with optional brick
 * borders, unless skipHeading is set. getAfterRows appends a bordered totals line built from the
 * last row. Cell order comes from columnOrder, cell widths from indents, and the cell layout
 * itself from RowRender. Whether the heading was printed is kept on the row's table object, not
 * here.
 */
package io.github.callazo.gitSql.pretty;

import io.github.zebin.javabash.frontend.brush.TerminalPalette;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.With;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Responsible for rendering table rows, headings and totals
 */
@Data
@Builder
@AllArgsConstructor
@With
public class MyTableComposition implements TableComposition {

    /**
     * Each cell's width is its rendered value's length plus one, so "abc" gets width 4. The escape
     * doubles the surround, so with a surround of " the value a"b becomes a""b.
     */
    public static MyTableComposition dumpCSV(List<String> columns, String horizontalSplitter, String surround) {
        return MyTableComposition.builder()
                .brick("")
                .horizontalSplitter(horizontalSplitter)
                .columnOrder(constantOrder(columns))
                .indents(f -> f.findFirst().get().getValue().length() + 1)
                .headingHorizontalBorders(false)
                .totalsHorizontalBorders(false)
                .needAfterRows(false)
                .cellSurround(surround)
                .hasTabulation(false)
                .build()
                .withTotalsRender(ResultRenders.renderValue())
                .withNullRender(t -> "null")
                .withEscape(val -> {
                    // String.replace with an empty target would insert the replacement between
                    // every character, so an empty surround must skip escaping.
                    if (!surround.isEmpty())
                        return val.replace(surround, surround + surround);
                    return val;
                })
                .withSkipHeading(false);
    }


    /**
     * Widths are fixed per named column, with defaultWidth for any other column. Collectors.toMap
     * throws if the same column name appears twice in columns.
     */
    public static MyTableComposition prettyPrint(int defaultWidth,
                                                 List<AbstractMap.SimpleEntry<String, Integer>> columns) {
        return MyTableComposition.builder()
                .horizontalSplitter("")
                .brick("-")
                .columnOrder(MyTableComposition.constantOrder(columns.stream().map(e -> e.getKey())
                        .collect(Collectors.toList())))
                .indents(MyTableComposition.constantWidth(
                        columns.stream().collect(Collectors.toMap(
                                AbstractMap.SimpleEntry::getKey,
                                AbstractMap.SimpleEntry::getValue)), defaultWidth))
                .headingHorizontalBorders(true)
                .totalsHorizontalBorders(true)
                .needAfterRows(true)
                .cellSurround("")
                .hasTabulation(true)
                .build().withTotalsRender(ResultRenders.renderValue())
                .withNullRender((t) -> "null")
                .withEscape(Function.identity())
                .withSkipHeading(false);
    }


    /**
     * Consumer cannot throw checked exceptions, so a write failure surfaces as a RuntimeException
     * wrapping the IOException.
     */
    public static Consumer<String> println(BufferedWriter br) {
        return cLine -> {
            try {
                br.write(cLine);
                br.newLine();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        };
    }


    private String horizontalSplitter;
    private String brick;
    /**
     * Maps a cell to its sort key; lower keys are placed further left.
     */
    private ToIntFunction<Map.Entry<String, Optional<String>>> columnOrder;
    /**
     * Receives a one-entry stream of column name and rendered value and returns that cell's width;
     * a width of zero or less drops the column from the width map given to RowRender.
     */
    private ToIntFunction<Stream<Map.Entry<String, String>>> indents;
    private boolean headingHorizontalBorders;
    private boolean totalsHorizontalBorders;
    private boolean needAfterRows;
    private String cellSurround;
    private boolean hasTabulation;
    private Function<Map.Entry<String, String>, String> totalsRender;
    private final Function<String, String> nullRender;
    private final Function<String, String> escape;
    private final boolean skipHeading;


    public static ToIntFunction<Stream<Map.Entry<String, String>>> constantWidth(Map<String, Integer> widths, int defaultValue) {
        return entries -> {
            // Only the first entry is used; an empty stream would make get() throw
            // NoSuchElementException.
            String key = entries.map(r -> r.getKey()).reduce((first, second) -> first).get().toLowerCase();
            // Width lookup uses the lower-cased column name, so the keys of widths must already
            // be lower case to match.
            return widths.getOrDefault(key, defaultValue);
        };
    }

    public static ToIntFunction<Map.Entry<String, Optional<String>>> constantOrder(List<String> cols) {
        return entry -> {
            Map<String, Integer> colIndexes = new HashMap<>();
            cols.forEach((key) -> {
                // Each name gets the count of distinct names seen so far, compared
                // case-insensitively. For [a, b, A], a gets 0, b gets 1, then A overwrites a with
                // 2.
                colIndexes.put(key.toLowerCase(), colIndexes.size());
            });

            // Unlisted columns get Integer.MAX_VALUE, so they sort after all listed columns.
            return Optional.ofNullable(colIndexes.get(entry.getKey().toLowerCase())).orElse(Integer.MAX_VALUE);
        };
    }

    private Function<Map<String, Optional<String>>, String> formattedTable() {
        return r -> {
            final Stream<Map.Entry<String, Optional<String>>> rowRAW = r.entrySet().stream();
            // Widths are measured per row from that row's rendered values and keyed by the
            // lower-cased column name.
            final Map<String, Integer> indentsVal = r.entrySet().stream()
                    .map(stringStringEntry -> new AbstractMap.SimpleEntry<>(stringStringEntry.getKey().toLowerCase(),
                            indents.applyAsInt(Stream.of(new AbstractMap.SimpleEntry<>(
                                    stringStringEntry.getKey(),
                                    renderNullableValue(stringStringEntry, nullRender))))))
                    .filter((se) -> se.getValue() > 0)
                    .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

            RowRender rowRender = new RowRender(indentsVal, horizontalSplitter, cellSurround,
                    hasTabulation, nullRender, escape);

            // RowRender acts as a Collector that joins the sorted cells into one line.
            return rowRAW.sorted(Comparator.comparingInt(columnOrder)).collect(rowRender);
        };
    }

    public void getAfterRows(TablePrinter tableStream, LinkedList<String> strings) {
        if (needAfterRows)
            printTotals(tableStream, totalsRender, strings);
    }

    public Consumer<TableStreamRow> getRowConsumer(LinkedList<String> strings) {
        return row -> {
            Map<String, Optional<String>> rowWithTotals = row.getRowWithTotals();

            // The flag is set in printHeading, so the heading is emitted once per table.
            if (!row.getTable().isHeaderPrinted() && !skipHeading) {
                // The border length is the sum of every cell's width, including non-positive ones.
                // An empty row makes get() throw.
                int sumWidth = rowWithTotals.entrySet().stream()
                        .map(r -> indents.applyAsInt(Stream.of(new AbstractMap.SimpleEntry<>(r.getKey(),
                                renderNullableValue(r, nullRender)))))
                        .reduce(Integer::sum)
                        .get();
                if (headingHorizontalBorders)
                    strings.add(RowRender.fill(sumWidth, brick));
                // The heading goes through the same ordering and width logic as data rows, with
                // header names as the cell values.
                printHeading(row, strings, formattedTable());
                if (headingHorizontalBorders)
                    strings.add(RowRender.fill(sumWidth, brick));
            }

            // A new formatter is built for each row, so it always reads the current field values.
            strings.add(formattedTable().apply(rowWithTotals));
        };
    }

    public static String renderNullableValue(Map.Entry<String, Optional<String>> r, Function<String, String> nullRender) {
        // The column name is passed to nullRender, so it can render a missing value per column.
        return (r.getValue().isEmpty()) ? nullRender.apply(r.getKey()) : r.getValue().get();
    }

    public void printTotals(TablePrinter tableStream, Function<Map.Entry<String, String>, String> totalsRender,
                            LinkedList<String> strings) {

        // The border width is taken from the last row's cells, including its totals.
        Integer sumWidth = tableStream.getLast().getRowWithTotals().entrySet().stream()
                .map(r -> indents.applyAsInt(Stream.of(new AbstractMap.SimpleEntry<>(r.getKey(),
                        renderNullableValue(r, nullRender)))))
                .reduce(Integer::sum)
                .get();

        if (totalsHorizontalBorders)
            strings.add(RowRender.fill(sumWidth, brick));

        final Stream<Map.Entry<String, Integer>> totals = tableStream.getLast().getTotals().entrySet().stream();
        // In the CSV preset the brick is empty, so the totals are joined with no separator. The
        // bold and reset terminal codes wrap only the totals.
        strings.add("Total: " +
                TerminalPalette.WHITE_BOLD_BRIGHT +
                totals.map(ce -> new AbstractMap.SimpleEntry<>(ce.getKey(), ce.getValue().toString()))
                        .map(totalsRender).collect(Collectors.joining(brick))
                + TerminalPalette.RESET);
    }

    private static void printHeading(TableStreamRow row, LinkedList<String> strings,
                                     Function<Map<String, Optional<String>>, String> tableRender) {
        // The total column names are mapped to themselves so that those columns have heading text.
        // Headers with null values become empty Optionals and are rendered through nullRender.
        final Map<String, Optional<String>> heading = TablePrinter.combine(row.getTable().getHeaders(),
                row.getTotals().entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getKey)))
                .entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, vv -> Optional.ofNullable(vv.getValue())));
        strings.add(tableRender.apply(heading));
        // The flag is set only after the heading line is added.
        row.getTable().setHeaderPrinted(true);
    }
}

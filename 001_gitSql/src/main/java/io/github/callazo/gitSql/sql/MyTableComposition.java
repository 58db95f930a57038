/*
 * Formats SQL result rows as text lines: prettyPrint gives fixed-width, bordered columns with a
 * totals line, and dumpCSV gives splitter-joined values wrapped in surround. For each row,
 * formattedTable sorts the entries by columnOrder and sizes them with indents, and the indent
 * collector then pads, cuts or wraps each cell and joins the cells. The heading is written once
 * per TablePrinter, guarded by its headerPrinted flag. getAfterRows reads the printer's last row
 * for totals, and all output goes into the caller's shared list.
 */
package io.github.callazo.gitSql.sql;

import io.github.callazo.gitSql.Color;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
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
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@With
public class MyTableComposition implements TableComposition {
    /**
     * Put between cells by the finisher; it is empty in prettyPrint, so cells abut and the border
     * length equals the row width.
     */
    private String horizontalSplitter;
    /**
     * Repeated to draw border lines, and also used to join the totals values.
     */
    private String brick;
    private ToIntFunction<Map.Entry<String, String>> columnOrder;
    /**
     * Gives a column's width from the first entry of the stream it is given; in tabulation mode
     * each cell ends up exactly this wide.
     */
    private ToIntFunction<Stream<Map.Entry<String, String>>> indents;
    private boolean headingHorizontalBorders;
    private boolean totalsHorizontalBorders;
    private boolean needAfterRows;
    private String surround;
    private boolean hasTabulation;
    private Function<Map.Entry<String, String>, String> totalsRender;

    /**
     * Concatenates brick length times, e.g. fill(3, "-") gives "---"; a negative length makes
     * Stream.limit throw IllegalArgumentException.
     */
    public static String fill(int length, String brick) {
        return Stream.generate(() -> brick)
                .limit(length)
                .collect(Collectors.joining());
    }

    /**
     * Borders, totals and tabulation are off, so the width (value length plus one) only keeps each
     * column in the indent map; cells are wrapped in surround and joined by horizontalSplitter.
     */
    public static MyTableComposition dumpCSV(List<String> columns, String horizontalSplitter, String surround) {
        return new MyTableComposition(horizontalSplitter, "",
                constantOrder(columns),
                value -> value.findFirst().get().getValue().length() + 1,
                false,
                false,
                false,
                surround,
                false,
                ResultRenders.renderValue());
    }

    /**
     * Widths come from the given pairs, with defaultWidth for any other column; borders, totals
     * and padding are on, and there is no splitter.
     */
    public static MyTableComposition prettyPrint(int defaultWidth, List<AbstractMap.SimpleEntry<String, Integer>> columns) {
        return new MyTableComposition(
                "",
                "-",
                constantOrder(columns.stream()
                        .map(AbstractMap.SimpleEntry::getKey)
                        .collect(Collectors.toList())),
                constantWidth(columns.stream()
                        .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue)),
                defaultWidth),
                true,
                true,
                true,
                "",
                true,
                ResultRenders.renderValue());
    }

    /**
     * IOException is rethrown unchecked because Consumer.accept cannot declare it.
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

    public static ToIntFunction<Stream<Map.Entry<String, String>>> constantWidth(Map<String, Integer> widths, int defaultValue) {
        return e -> {
            // Only the first entry's key is used, lowercased, so callers pass a single-entry
            // stream; an empty stream makes get() throw NoSuchElementException.
            String key = e.map(Map.Entry::getKey).reduce((first, second) -> first).get().toLowerCase();
            return widths.getOrDefault(key, defaultValue);
        };
    }

    public static ToIntFunction<Map.Entry<String, String>> constantOrder(List<String> cols) {
        return entry -> {
            // The index map is rebuilt on every call; a name listed twice keeps its later
            // position, and unlisted columns get Integer.MAX_VALUE so they sort last.
            Map<String, Integer> colIndexes = new HashMap<>();
            cols.forEach(s -> colIndexes.put(s.toLowerCase(), colIndexes.size()));
            return Optional.ofNullable(colIndexes.get(entry.getKey().toLowerCase())).orElse(Integer.MAX_VALUE);
        };
    }

    private Collector<Map.Entry<String, String>, List<String>, String> indent(Map<String, Integer> colNames, String delimiter) {
        return new Collector<>() {
            @Override
            public Supplier<List<String>> supplier() {
                return LinkedList::new;
            }

            @Override
            public BiConsumer<List<String>, Map.Entry<String, String>> accumulator() {
                return (a, b) -> {
                    // Entries whose lowercased key has no width are dropped; formattedTable builds
                    // the width map from the same row, so there every entry has one.
                    if (!colNames.containsKey(b.getKey().toLowerCase())) {
                        // убираем колонку
                        return;
                    }
                    String value = b.getValue();
                    if (hasTabulation) {
                        Integer maxWidth = colNames.get(b.getKey().toLowerCase());
                        // A value at most width-1 long is padded with spaces to exactly width; a
                        // longer one keeps width-4 chars plus "... ". E.g. with width 10, "abc"
                        // gets 7 spaces and an 11-char value keeps 6 chars. A width below 4 makes
                        // substring throw.
                        if (value.length() > maxWidth - 1) {
                            value = value.substring(0, (maxWidth - 4)) + "... ";
                        } else {
                            value = value + fill(maxWidth - value.length(), " ");
                        }
                    } else {
                        // обрамляем значение
                        value = surround + value + surround;
                    }
                    a.add(value);
                };
            }

            @Override
            public BinaryOperator<List<String>> combiner() {
                return (a, b) -> {
                    a.addAll(b);
                    return a;
                };
            }

            @Override
            public Function<List<String>, String> finisher() {
                return a -> {
                    StringJoiner s = new StringJoiner(delimiter);
                    a.forEach(s::add);
                    return s.toString();
                };
            }

            @Override
            public Set<Characteristics> characteristics() {
                return Set.of();
            }
        };
    }

    private Function<Map<String, String>, String> formattedTable() {
        return r -> {
            Stream<Map.Entry<String, String>> rowRAW = r.entrySet().stream();
            // Widths come from this row's own columns, with each lowercased key mapped to indents
            // of that single entry; two keys that differ only in case make toMap throw
            // IllegalStateException.
            Map<String, Integer> indents =
                    r.entrySet().stream()
                            .collect(Collectors.toMap(
                                    stringStringEntry -> stringStringEntry.getKey().toLowerCase(),
                                    cCol -> this.indents.applyAsInt(Stream.of(cCol))
                            ));

            return rowRAW
                    .sorted(Comparator.comparingInt(columnOrder))
                    .collect(indent(indents, horizontalSplitter));
        };
    }

    @Override
    public void getAfterRows(TablePrinter tableStream, LinkedList<String> strings) {
        if (this.needAfterRows) {
            printTotals(tableStream, totalsRender, strings);
        }
    }

    @Override
    public Consumer<TableStreamRow> getRowConsumer(LinkedList<String> strings) {

        return row -> {
            Map<String, String> rowWithTotals = row.getRowWithTotals();

            // Runs only for the printer's first row, since printHeading then sets headerPrinted.
            if (!row.getTable().isHeaderPrinted()) {
                // The border length is the sum of the column widths, not counting the splitter;
                // e.g. widths 10 and 5 give 15 bricks. An empty row makes get() throw.
                Integer sumWidth = rowWithTotals.entrySet().stream().map(r -> indents.applyAsInt(Stream.of(r))).reduce(Integer::sum).get();
                if (headingHorizontalBorders) {
                    strings.add(fill(sumWidth, brick));
                }
                printHeading(row, strings, formattedTable());
                if (headingHorizontalBorders) {
                    strings.add(fill(sumWidth, brick));
                }
            }
            strings.add(formattedTable().apply(rowWithTotals));
        };
    }


    public void printTotals(TablePrinter tableStream, Function<Map.Entry<String, String>, String> totalsRender, LinkedList<String> strings) {
        // Needs at least one processed row, since both widths and totals are read from the
        // printer's last row.
        Integer sumWidth = tableStream.getLast().getRowWithTotals().entrySet().stream().map(r -> indents.applyAsInt(Stream.of(r))).reduce(Integer::sum).get();
        if (totalsHorizontalBorders) {
            strings.add(fill(sumWidth, brick));
        }
        // Totals are turned into strings, rendered with totalsRender, joined by brick and wrapped
        // in bold-white and reset color codes.
        strings.add(
                "Total: " +
                        Color.WHITE_BOLD_BRIGHT +
                        tableStream.getLast().getTotals().entrySet().stream()
                                .map(ce -> new AbstractMap.SimpleEntry<>(ce.getKey(), ce.getValue().toString()))
                                .map(totalsRender).collect(Collectors.joining(brick)) +
                        Color.RESET
        );

    }


    private static void printHeading(TableStreamRow row, LinkedList<String> strings, Function<Map<String, String>, String> tableRender) {
        // Maps each header name and each aggregate name to itself, so the heading renders with the
        // same widths and order as the data rows.
        Map<String, String> heading = TablePrinter.combine(row.getTable().getHeaders(), row.getTotals().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getKey)));
        strings.add(
                tableRender.apply(heading));
        // Marking the printer stops the heading from repeating on later rows.
        row.getTable().setHeaderPrinted(true);
    }
}

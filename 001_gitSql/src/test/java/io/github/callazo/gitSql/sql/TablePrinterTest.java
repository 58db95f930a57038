/*
 * Runs the same checks for the sql package's TablePrinter, reusing the pretty test's table. Here
 * aggregators receive plain String values, and the total is wrapped in Color codes. dumpCSV wraps
 * each value in the surround but leaves quotes inside a value as they are.
 */
package io.github.callazo.gitSql.sql;

import io.github.callazo.gitSql.Color;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import static io.github.callazo.gitSql.pretty.TablePrinterTest.table;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TablePrinterTest {

    private static final String QUERY = "SELECT id, name FROM t ORDER BY id";

    @Test
    void prettyPrintPadsCutsAndTotals() throws Exception {
        Map<String, BiFunction<Integer, Map<String, String>, Integer>> sum =
                Map.of("sum", (acc, row) -> acc + Integer.parseInt(row.get("ID")));
        try (Connection con = table()) {
            List<String> lines = new TablePrinter(MyTableComposition.prettyPrint(5, List.of(
                    new AbstractMap.SimpleEntry<>("id", 4), new AbstractMap.SimpleEntry<>("name", 12))), QUERY, sum)
                    .lines(con).toList();
            // 4 + 12 + 5 = 21 dashes, matching the two column widths plus the aggregate column.
            String border = "-".repeat(4 + 12 + 5);
            assertEquals(List.of(
                    border,
                    "ID  NAME        sum  ",
                    border,
                    "1   a \"quote... 1    ",
                    "2   abcdefgh... 3    ",
                    border,
                    "Total: " + Color.WHITE_BOLD_BRIGHT + "3" + Color.RESET), lines);
        }
    }

    @Test
    void dumpCsvSurroundsValues() throws Exception {
        try (Connection con = table()) {
            List<String> lines = new TablePrinter(MyTableComposition.dumpCSV(List.of("id", "name"), ",", "\""), QUERY, Map.of())
                    .lines(con).toList();
            // The inner quotes of row 1 stay single, unlike in the pretty package's CSV.
            assertEquals(List.of("\"ID\",\"NAME\"", "\"1\",\"a \"quoted\" one\"", "\"2\",\"abcdefghijklmnop\""), lines);
        }
    }
}

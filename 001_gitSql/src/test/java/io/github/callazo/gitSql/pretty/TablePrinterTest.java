/*
 * Checks the pretty package's TablePrinter on a two-row in-memory H2 table. prettyPrint pads and
 * cuts columns to given widths, adds a running aggregate column, and ends with a coloured total.
 * dumpCSV wraps each value in the surround and doubles any surround inside a value. table() is
 * public and static so the sql package's test can reuse the same data.
 */
package io.github.callazo.gitSql.pretty;

import io.github.zebin.javabash.frontend.brush.TerminalPalette;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class TablePrinterTest {

    private static final String QUERY = "SELECT id, name FROM t ORDER BY id";

    public static Connection table() throws Exception {
        // An unnamed mem: URL gives a private database that lives only while this connection is
        // open.
        Connection con = DriverManager.getConnection("jdbc:h2:mem:");
        con.createStatement().execute("CREATE TABLE t(id INT, name VARCHAR(64));"
                + "INSERT INTO t VALUES (1, 'a \"quoted\" one'), (2, 'abcdefghijklmnop')");
        return con;
    }

    @Test
    void prettyPrintPadsCutsAndTotals() throws Exception {
        // The aggregator folds each row into the previous total, so ids 1 and 2 give 1 then 3. H2
        // reports column names in upper case, so the key is ID.
        Map<String, BiFunction<Integer, Map<String, Optional<String>>, Integer>> sum =
                Map.of("sum", (acc, row) -> acc + Integer.parseInt(row.get("ID").get()));
        try (Connection con = table()) {
            List<String> lines = new TablePrinter(MyTableComposition.prettyPrint(5, List.of(
                    new AbstractMap.SimpleEntry<>("id", 4), new AbstractMap.SimpleEntry<>("name", 12))), QUERY, sum)
                    .lines(con).toList();
            // The border spans both column widths plus the aggregate column's 5: 4 + 12 + 5 = 21.
            String border = "-".repeat(4 + 12 + 5);
            // A value too long for its column keeps width minus 4 characters plus ... and one pad
            // space, so 'a "quoted" one' becomes 'a "quote...'.
            assertEquals(List.of(
                    border,
                    "ID  NAME        sum  ",
                    border,
                    "1   a \"quote... 1    ",
                    "2   abcdefgh... 3    ",
                    border,
                    "Total: " + TerminalPalette.WHITE_BOLD_BRIGHT + "3" + TerminalPalette.RESET), lines);
        }
    }

    @Test
    void dumpCsvSurroundsAndDoublesTheSurround() throws Exception {
        try (Connection con = table()) {
            List<String> lines = new TablePrinter(MyTableComposition.dumpCSV(List.of("id", "name"), ",", "\""), QUERY, Map.of())
                    .lines(con).toList();
            // Each embedded quote is doubled inside the surrounding quotes.
            assertEquals(List.of("\"ID\",\"NAME\"", "\"1\",\"a \"\"quoted\"\" one\"", "\"2\",\"abcdefghijklmnop\""), lines);
        }
    }
}

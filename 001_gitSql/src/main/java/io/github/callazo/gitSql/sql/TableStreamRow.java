/*
 * Holds one row's string cells with integer totals and a TablePrinter, and returns the row joined
 * with its totals as text.
 */
package io.github.callazo.gitSql.sql;

import java.util.Map;
import java.util.stream.Collectors;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TableStreamRow {

    private Map<String,String > row;
    private Map<String,Integer> totals;
    private TablePrinter table;


    public Map<String, String> getRowWithTotals() {
        // Each total is converted with toString so both maps carry String values before
        // TablePrinter.combine joins them.
        return TablePrinter.combine(getRow(),getTotals().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, ce->ce.getValue().toString())));
    }
}

/*
 * Holds one query row, the aggregate totals as they stood after that row, and the printer that
 * built it; Lombok supplies accessors, builder and constructors.
 */
package io.github.callazo.gitSql.pretty;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = false)
@AllArgsConstructor
@NoArgsConstructor
public class TableStreamRow {
    private Map<String, Optional<String>> row;
    private Map<String, Integer> totals;
    private TablePrinter table;

    /**
     * Totals become text and override row columns of the same name; row {vl=5} with totals {sm=7}
     * gives {vl=5, sm=7}.
     */
    public Map<String, Optional<String>> getRowWithTotals() {
        return TablePrinter.combine(getRow(),
                getTotals().entrySet().stream()
                        .collect(Collectors.toMap(
                                Map.Entry::getKey, ce -> Optional.ofNullable(ce.getValue()).map(Object::toString)))
        );
    }
}

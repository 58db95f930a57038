/*
 * Two renderers for a name/value pair: "name=value", or the value alone, which both compositions
 * use for totals.
 */
package io.github.callazo.gitSql.sql;

import java.util.Map;
import java.util.function.Function;

public class ResultRenders {
    public static Function<Map.Entry<String, String>, String> renderNameEqValue() {
        return e -> e.getKey() + "=" + e.getValue();
    }

    public static Function<Map.Entry<String, String>, String> renderValue() {
        return Map.Entry::getValue;
    }
}

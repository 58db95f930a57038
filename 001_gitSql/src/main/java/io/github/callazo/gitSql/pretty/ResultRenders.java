/*
 * Builds two renderers for a name/value entry: one yields "name=value", the other just the value.
 */
package io.github.callazo.gitSql.pretty;

import java.util.Map;
import java.util.function.Function;

public class ResultRenders {
    public static Function<Map.Entry<String, String>, String> renderNameEqValue() {
        return e -> (e.getKey() + "=" + e.getValue());
    }

    public static Function<Map.Entry<String, String>, String> renderValue() {
        return Map.Entry::getValue;
    }
}

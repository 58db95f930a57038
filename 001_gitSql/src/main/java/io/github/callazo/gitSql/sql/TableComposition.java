/*
 * Text layout contract: a consumer appending each row's lines, then closing lines after all rows.
 */
package io.github.callazo.gitSql.sql;

import java.util.LinkedList;
import java.util.function.Consumer;

public interface TableComposition {
    void getAfterRows(TablePrinter tableStream, LinkedList<String> strings);

    Consumer<TableStreamRow> getRowConsumer(LinkedList<String> strings);
}

/*
 * Per-row consumer and closing step through which a TablePrinter appends output lines to one
 * shared list.
 */
package io.github.callazo.gitSql.pretty;

import java.util.LinkedList;
import java.util.function.Consumer;

public interface TableComposition {

    void getAfterRows(TablePrinter tablePrinter, LinkedList<String> result);

    Consumer<TableStreamRow> getRowConsumer(LinkedList<String> result);

}

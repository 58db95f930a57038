/*
 * Receives named events; the cache proxies drop their current stores on clear.
 */
package io.github.callazo.gitSql.cache;

public interface GitEventListener {

    void call(String event);
    
}

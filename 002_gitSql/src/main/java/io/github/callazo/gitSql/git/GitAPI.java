/*
 * Groups version, branch and origin operations into one git interface.
 */
package io.github.callazo.gitSql.git;

public interface GitAPI extends
        Versions,
        Branches,
        Origins {
}

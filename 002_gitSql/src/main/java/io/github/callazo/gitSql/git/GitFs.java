/*
 * Joins a working directory and the git operations on it into one type.
 */
package io.github.callazo.gitSql.git;

public interface GitFs extends GitDirectory, GitAPI {
}

/*
 * Joins version-control queries and working-tree access into one type, with no members of its own.
 */
package io.github.callazo.gitSql.git;

public interface GitVersions extends VersionControl, GitSource {
}

/*
 * Declares local branch operations: listing heads, reading and switching the checked-out branch,
 * merging, rebasing and copying.
 */
package io.github.callazo.gitSql.git;

import java.util.Optional;
import java.util.stream.Stream;

public interface Branches {

    Stream<BranchHead> listBranches();

    Optional<String> getBranch();

    void setBranch(String branch);

    void merge(String hash);

    void rebase(String base, String from, String branch);

    void copy(String baseBranch, String newBranch);
}

package io.github.callazo.gitSql.git;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A branch and the hash of its head commit.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BranchHead {
    /**
     * Lombok equality compares both fields, so two branches on one commit are not equal.
     */
    private String hash;
    private String name;
}
